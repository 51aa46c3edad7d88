/*
 * Opens Radio78956's track-info dialog for an item with no lookup data, after clearing the pending
 * task and track.
 */
package net.mivorio.dev260045.app408352;

final class Radio78956BlankTrackInfoRunnable implements Runnable {
    final Radio78956 activity;
    final AudioItem item;

    Radio78956BlankTrackInfoRunnable(Radio78956 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        // Both pending references are cleared so no lookup is treated as still running.
        this.activity.pendingTask = null;
        this.activity.pendingTrack = null;
        // This fills the same fields as a null result does in Radio78956TagInfoListener. Only the item's title
        // and description are kept.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll resets to 0 and the flag is set before dialog 2 is shown.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
