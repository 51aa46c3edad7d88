package net.mivorio.dev260045.app408352;

final class TrackInfoRefreshRunnable
        implements Runnable {
    final Radio215561 activity;
    final AudioItem audioItem;

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopRefreshSpinner();
        // Unlike TrackInfoLoadListener, the state is reset before the fields are set.
        activity.resetTrackInfoState();
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.populateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    TrackInfoRefreshRunnable(Radio215561 radio215561, AudioItem audioitem) {
        activity = radio215561;
        audioItem = audioitem;
    }
}
