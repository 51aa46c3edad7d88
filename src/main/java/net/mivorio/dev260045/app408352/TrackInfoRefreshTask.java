/*
 * Runnable that removes dialog 3 and the lookup process, copies the AudioItem's title and
 * description into the outer track-info fields, then prepares and shows dialog 2.
 */
package net.mivorio.dev260045.app408352;

final class TrackInfoRefreshTask implements Runnable {
    final Radio152741 outer;
    final AudioItem item;

    TrackInfoRefreshTask(Radio152741 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override public final void run() {
        outer.removeDialog(3);
        outer.removeLookupProcess();

        outer.trackInfoTitle = item.title;
        // The other fields are set to empty strings rather than left alone, so values from an
        // earlier track are cleared.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.performHeavyCleanup();

        // Runs after the fields are set, since the dialog is prepared from them.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();

        // Show track info dialog
        outer.showDialog(2);
    }
}
