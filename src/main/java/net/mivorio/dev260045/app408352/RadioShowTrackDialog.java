/*
 * A Runnable that opens the track-info dialog using only the item's own title and description. It
 * removes dialog 3, clears the pending lookup and item, and blanks the artist, album, year and
 * shoutcast fields before it shows dialog 2.
 */
package net.mivorio.dev260045.app408352;

final class RadioShowTrackDialog implements Runnable {
    final Radio78979 activity;
    final AudioItem item;

    RadioShowTrackDialog(final Radio78979 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        final Radio78979 radio = this.activity;
        final String str = "";
        // A chained assignment sets all four fields to the empty string.
        this.activity.trackInfoArtist = (radio.trackInfoAlbum = (this.activity.trackInfoYear = (this.activity.trackInfoShoutcast = str)));
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
