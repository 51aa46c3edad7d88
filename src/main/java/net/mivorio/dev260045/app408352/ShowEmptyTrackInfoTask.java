package net.mivorio.dev260045.app408352;

/**
 * Shows dialog 2 with only the item's title and description. All looked-up fields are left blank.
 */
final class ShowEmptyTrackInfoTask implements Runnable {
    private final Radio78990 activity;
    private final AudioItem item;

    ShowEmptyTrackInfoTask(Radio78990 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // Dismissed before the fields are reset, unlike TrackInfoListener, which dismisses after
        // refreshing.
        activity.dismissTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
