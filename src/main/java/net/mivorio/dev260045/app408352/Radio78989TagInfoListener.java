/*
 * Listener that turns a TrackInfo for one Radio78989 item into the activity's track info fields
 * and then shows dialog 2. It marks the lookup finished by clearing trackInfoTask and pendingItem,
 * copies artist, album and year from the result when present, and resets the scroll position to 0.
 */
package net.mivorio.dev260045.app408352;

final class Radio78989TagInfoListener implements TrackInfoListener {
    final Radio78989 this$0;
    final AudioItem item;

    Radio78989TagInfoListener(Radio78989 radio, AudioItem item) {
        this$0 = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        // A null info blanks artist, album and year so values from an earlier track are not shown.
        // Title and description always come from the item.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Cleared in every case.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // All fields are assigned before showDialog(2), so the dialog is built from this item's
        // values.
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }
}
