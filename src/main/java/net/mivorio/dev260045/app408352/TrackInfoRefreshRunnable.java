/*
 * Opens dialog 2 for an item without fetched track details: it clears the pending task and item,
 * fills the title and description from the item, and leaves artist, album, year and shoutcast
 * empty.
 */
package net.mivorio.dev260045.app408352;

final class TrackInfoRefreshRunnable
        implements Runnable {
    final Radio215561 activity;
    final AudioItem audioItem;

    @Override
    public final void run() {
        // Dialog 3 is removed first, as in the other track info callbacks.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        // Unlike TrackInfoLoadListener, the scroll position is reset before the fields are set.
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    TrackInfoRefreshRunnable(Radio215561 radio215561, AudioItem audioitem) {
        activity = radio215561;
        audioItem = audioitem;
    }
}
