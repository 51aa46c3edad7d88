package net.mivorio.dev260045.app408352;

/**
 * Fills the activity's track info fields for an item and shows the track info dialog once loading
 * ends.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    final Radio254443 radio;
    final AudioItem item;

    TrackInfoLoadedListener(Radio254443 radio254443, AudioItem audioItem) {
        this.radio = radio254443;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoProgress();
        this.radio.trackInfoTitle = this.item.title;
        // A null info blanks artist, album and year, so values from a previously shown track do
        // not carry over.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The fields must be set before the views and the dialog are refreshed, because both read
        // them.
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.refreshTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
