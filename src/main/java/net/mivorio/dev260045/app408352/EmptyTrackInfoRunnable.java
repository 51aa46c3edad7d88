/*
 * Shows track info built only from an item's title and description: closes dialog 3, clears the
 * pending request, blanks the other fields, then opens dialog 2.
 */
package net.mivorio.dev260045.app408352;

final class EmptyTrackInfoRunnable implements Runnable {
    final Radio254443 radio;
    final AudioItem item;

    EmptyTrackInfoRunnable(Radio254443 radio254443, AudioItem audioItem) {
        this.radio = radio254443;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoScrollY = 0;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // All fields and this flag are set before showDialog(2) is called.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
