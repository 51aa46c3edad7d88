/*
 * Opens Radio78959's track-info dialog for an item with no lookup data, clearing the task and
 * pending item first.
 */
package net.mivorio.dev260045.app408352;

final class Radio78959BlankTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio78959 radio;

    Radio78959BlankTrackInfoRunnable(Radio78959 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This shows the info dialog with only the item's title and description; every looked-up
        // field is cleared.
        this.radio.removeDialog(3);
        // Clearing both references marks that no lookup is in progress.
        this.radio.trackInfoTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The scroll resets to 0 and the flag is set before dialog 2 is shown.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
