package net.mivorio.dev260045.app408352;

/**
 * Fills the radio's track fields for an item and shows dialog 2 after removing dialog 3.
 */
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
        radio.clearRand();
        radio.trackTitle = item.title;
        // Without track info, artist, album and year are blank; title and description always come
        // from the item.
        if (trackinfo != null)
        {
            radio.trackArtist = trackinfo.artist;
            radio.trackAlbum = trackinfo.album;
            radio.trackYear = trackinfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.startRand();
        radio.showingTrackInfo = true;
        radio.resetRand();
        // The fields are set before the dialog is shown so the dialog reads the values for this
        // item.
        radio.showDialog(2);
    }
}
