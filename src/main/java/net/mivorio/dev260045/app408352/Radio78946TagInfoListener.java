/*
 * Copies a tag lookup result for one item into the Radio78946 track-info fields and opens the
 * track-info dialog.
 */
package net.mivorio.dev260045.app408352;

final class Radio78946TagInfoListener implements TrackInfoListener {

    final Radio78946 radio;
    final AudioItem item;

    Radio78946TagInfoListener(Radio78946 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Closes dialog 3 and shows dialog 2 for this item.
        radio.removeDialog(Radio78946.DIALOG_GETTING_TRACK_INFO);
        // infoTask is cleared at once, while trackInfoItem is cleared only just before the dialog
        // opens.
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        // When ti is null the artist, album and year become empty strings, so no earlier track's
        // values remain.
        if (ti != null) {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        // Fields are filled before dialog 2 is shown.
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(Radio78946.DIALOG_TRACK_INFO);
    }

} /* End of class Radio78946TagInfoListener */
