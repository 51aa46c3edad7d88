/*
 * Tag fetch listener for one item on Radio79014: copies the item's title and description and the
 * fetched artist, album and year into the screen's track info fields, then swaps dialog 3 for
 * dialog 2.
 */
package net.mivorio.dev260045.app408352;

final class Radio79014TagInfoListener
    implements TrackInfoListener
{
    final Radio79014 radio;
    final AudioItem item;

    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null trackinfo, which StreamInfoTask delivers when tags cannot be read, leaves artist,
        // album and year blank.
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
        // Cleared on both paths so no value from an earlier item remains.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }

    Radio79014TagInfoListener(Radio79014 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
