/*
 * Copies a looked-up track info for one item into the radio's track-info fields, removes dialog 3
 * and shows dialog 2. The title and description always come from the item itself.
 */
package net.mivorio.dev260045.app408352;

final class TrackInfoReceiver implements TrackInfoListener {
    final Radio78934 radio;
    final AudioItem item;

    TrackInfoReceiver(Radio78934 radio, AudioItem item){
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings instead of null.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
