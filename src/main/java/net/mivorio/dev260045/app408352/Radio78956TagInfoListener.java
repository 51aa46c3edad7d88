/*
 * Copies a tag lookup result for one item into Radio78956's track-info fields and then opens
 * dialog 2 to show them.
 */
package net.mivorio.dev260045.app408352;

final class Radio78956TagInfoListener implements TrackInfoListener {
    final Radio78956 activity;
    final AudioItem item;

    Radio78956TagInfoListener(Radio78956 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo i) {
        // removeDialog drops the managed dialog 3, so it is created anew the next time it is
        // shown.
        this.activity.removeDialog(3);
        // pendingTask is cleared right away, while pendingTrack stays set until just before
        // showDialog(2).
        this.activity.pendingTask = null;
        // The title always comes from the item, not from the lookup result.
        this.activity.trackInfoTitle = this.item.title;
        // A null result gives empty artist, album and year. The shoutcast text is always cleared.
        if (i != null) {
            this.activity.trackInfoArtist = i.artist;
            this.activity.trackInfoAlbum = i.album;
            this.activity.trackInfoYear = i.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The fields are set before the text is updated and dialog 2 is shown, so the dialog shows
        // the new values.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Clearing pendingTrack marks that no item is pending any more.
        this.activity.pendingTrack = null;
        this.activity.showDialog(2);
    }
}
