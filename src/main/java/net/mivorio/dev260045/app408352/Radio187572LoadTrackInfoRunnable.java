/*
 * Ends a Radio187572 track info request without data. It closes dialog 3, clears trackInfoTask and
 * pendingTrack, fills the dialog fields from the item's title and description only, and opens
 * dialog 2.
 */
package net.mivorio.dev260045.app408352;

final class Radio187572LoadTrackInfoRunnable
        implements Runnable {
    final Radio187572 radio;
    final AudioItem item;

    Radio187572LoadTrackInfoRunnable(Radio187572 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrack = null;
        // Unlike the listener, this shows no track metadata.
        radio.trackInfoScrollY = 0;
        // item must be non-null, since its title and description are read without a check.
        radio.trackInfoTitle = item.title;
        // Every field is reset, so nothing from an earlier track remains in the dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
