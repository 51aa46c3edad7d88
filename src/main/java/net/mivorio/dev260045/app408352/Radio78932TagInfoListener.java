/*
 * Listener that finishes a track info lookup for one AudioItem on Radio78932. It removes dialog 3,
 * clears currentTask, and fills the trackInfo fields from the item and the result. It then resets
 * the scroll position, sets showingTrackInfo and clears pendingTrackItem just before showing
 * dialog 2.
 */
package net.mivorio.dev260045.app408352;

final class Radio78932TagInfoListener implements TrackInfoListener {
    final Radio78932 activity;
    final AudioItem item;

    Radio78932TagInfoListener(Radio78932 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. showingTrackInfo is set before showDialog
        // so the flag is already true when it runs.
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            // A null result blanks these fields so values from a previously shown track do not
            // remain.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Emptied on every call, because this listener never takes a shoutcast value from the
        // result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
