/*
 * Receives a TrackInfo result, clears the activity's pending track info task and item, copies the
 * item's title and description plus the artist, album and year into the activity, then swaps
 * dialog 3 for dialog 2.
 */
package net.mivorio.dev260045.app408352;

final class TrackInfoLoadListener
        implements TrackInfoListener {
    final Radio215561 activity;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = audioItem.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.showingTrackInfo = true;
        // The scroll position is reset before the dialog is shown.
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }

    TrackInfoLoadListener(Radio215561 radio215561, AudioItem audioitem) {
        activity = radio215561;
        audioItem = audioitem;
    }
}
