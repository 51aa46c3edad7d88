/*
 * Completes a Radio78984 info request without lookup data. It removes dialog 3, clears infoTask
 * and pendingItem, fills the fields from the AudioItem and opens dialog 2.
 */
package net.mivorio.dev260045.app408352;

/**
 * Shows the info dialog for an item with only its title and description. Artist, album and year
 * stay empty.
 */
final class Radio78984ShowTrackInfoRunnable implements Runnable {
    Radio78984ShowTrackInfoRunnable(Radio78984 radio78984, AudioItem audioItem) {
        radio = radio78984;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        // The shoutcast field is blanked as well.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio78984 radio;
    final AudioItem item;
}
