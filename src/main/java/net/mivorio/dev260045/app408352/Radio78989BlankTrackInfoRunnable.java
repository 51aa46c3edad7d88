/*
 * Runnable that opens Radio78989's track info dialog for one item when no track info is available.
 * It removes dialog 3, clears trackInfoTask and pendingItem, blanks artist, album, year and
 * shoutcast, and fills the rest from the item before calling showDialog(2).
 */
package net.mivorio.dev260045.app408352;

final class Radio78989BlankTrackInfoRunnable implements Runnable {
    final Radio78989 this$0;
    final AudioItem item;

    Radio78989BlankTrackInfoRunnable(Radio78989 radio, AudioItem item) {
        this$0 = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same fields as when track info arrives, but with no info: only title and description
        // come from the item. Here the scroll position is reset before the fields are set.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // showingTrackInfo is set before showDialog(2), as on the path with real info.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
