/*
 * Runnable that ends a lookup on the Radio78932 activity without result data. It removes dialog 3,
 * clears currentTask and pendingTrackItem, and writes the item's fields. It then resets
 * trackInfoScrollY and sets showingTrackInfo before showDialog(2), in the same order as
 * Radio78932TagInfoListener for those two steps.
 */
package net.mivorio.dev260045.app408352;

/**
 * Shows the info dialog from the item alone: title and description, with the artist, album, year
 * and shoutcast fields blanked.
 */
final class Radio78932BlankTrackInfoRunnable implements Runnable {
    final Radio78932 activity;
    final AudioItem item;

    Radio78932BlankTrackInfoRunnable(Radio78932 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
