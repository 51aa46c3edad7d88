/*
 * Runnable run on the given activity that shows its track info dialog with only the item's title
 * and description, clearing the artist, album, year and shoutcast fields.
 */
package net.mivorio.dev260045.app408352;

final class ShowEmptyTrackInfoTask implements Runnable {
    private final Radio78990 activity;
    private final AudioItem item;

    ShowEmptyTrackInfoTask(Radio78990 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the pending metadata task and track are cleared before dialog 2
        // is shown.
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingTrack = null;
        // The scroll position is reset before the fields are set, unlike
        // Radio78990TrackInfoListener, which resets it after.
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
