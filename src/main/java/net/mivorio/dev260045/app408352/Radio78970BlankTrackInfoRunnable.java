/*
 * Completes a Radio78970 track info request with no lookup data, filling the fields from the
 * AudioItem alone and opening dialog 2.
 */
package net.mivorio.dev260045.app408352;

final class Radio78970BlankTrackInfoRunnable implements Runnable {
    final Radio78970 radio;
    final AudioItem item;

    Radio78970BlankTrackInfoRunnable(Radio78970 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows the track info dialog with the item's own title and description only. Every metadata
     * field is blanked so nothing carries over from an earlier track.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        // loadTask and pendingTrackItem are both cleared before the fields are set.
        // Radio78970TagInfoListener clears pendingTrackItem only after writing them.
        radio.loadTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
