package net.mivorio.dev260045.app408352;

/**
 * This shows dialog 2 for the item with artist, album and year blanked. The pending item is
 * cleared before the fields are set, unlike in Radio78965TrackInfoListener.
 */
final class Radio78965ResetTrackInfo implements Runnable {
    final AudioItem item;
    final Radio78965 owner;

    Radio78965ResetTrackInfo(Radio78965 radio78965, AudioItem item) {
        this.owner = radio78965;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
