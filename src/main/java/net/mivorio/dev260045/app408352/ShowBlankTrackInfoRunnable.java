package net.mivorio.dev260045.app408352;

/**
* Runnable class that shows the track info dialog without artist, album or year
*/
final class ShowBlankTrackInfoRunnable implements Runnable {
    final Radio248041 outer;
    final AudioItem item;

    ShowBlankTrackInfoRunnable(Radio248041 outer_, AudioItem item_) {
        outer = outer_;
        item = item_;
    }

    @Override
    public final void run() {
        // 3 is the track info loading dialog
        outer.removeDialog(3);
        outer.currentTask = null;
        outer.pendingItem = null;
        outer.trackInfoScrollY = 0;

        // Same field values as TrackInfoLoadedListener with a null TrackInfo: title and
        // description come from the item, everything else is empty.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.showingTrackInfo = true;
        // 2 is the track info dialog
        outer.showDialog(2);
    }
}
