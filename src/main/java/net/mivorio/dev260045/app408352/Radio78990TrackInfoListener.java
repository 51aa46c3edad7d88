/*
 * When a TrackInfo arrives for one Radio78990 item, the item's title and description and the
 * result's artist, album and year go into the activity. Shoutcast is blanked, scroll is reset to
 * 0, and the dialog swap comes last.
 */
package net.mivorio.dev260045.app408352;

/**
 * Fills the activity's track info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Radio78990TrackInfoListener implements TrackInfoListener {
    private final Radio78990 activity;
    private final AudioItem item;

    Radio78990TrackInfoListener(Radio78990 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        // Clearing metadataTask and pendingTrack marks the request as finished before the dialog
        // opens.
        activity.metadataTask = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;
        // A null result gives empty strings, not null, for artist, album and year.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }
}
