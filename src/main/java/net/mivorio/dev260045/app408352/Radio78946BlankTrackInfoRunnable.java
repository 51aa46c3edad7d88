/*
 * Opens the Radio78946 track-info dialog for an item when no lookup data is used, clearing the
 * task and the waiting item first.
 */
package net.mivorio.dev260045.app408352;

final class Radio78946BlankTrackInfoRunnable implements Runnable {

    final Radio78946 radio;
    final AudioItem item;

    Radio78946BlankTrackInfoRunnable(Radio78946 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description.
     */
    @Override
    public final void run() {
        radio.removeDialog(Radio78946.DIALOG_GETTING_TRACK_INFO);
        // Clearing infoTask and trackInfoItem marks that no lookup is in progress for any item.
        radio.infoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // These fields are blanked so nothing from an earlier track remains.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll position is reset so the new text starts at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(Radio78946.DIALOG_TRACK_INFO);
    }

} /* End of class Radio78946BlankTrackInfoRunnable */
