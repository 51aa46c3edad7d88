/*
 * Listener that turns a TrackInfo for one Radio78999 item into the activity's info fields and
 * shows dialog 2. The item supplies infoItemTitle and infoItemDescription. A non-null result
 * supplies infoTrackTitle, artist and album, and a null one leaves them empty. The access$5300,
 * access$5000 and access$5500 helpers run at fixed points between these steps.
 */
package net.mivorio.dev260045.app408352;

final class Radio78999TagInfoListener implements TrackInfoListener {
    final Radio78999 outer;
    final AudioItem val$item;

    Radio78999TagInfoListener(Radio78999 radio78999, AudioItem audioItem) {
        this.outer = radio78999;
        this.val$item = audioItem;
    }

    @Override // net.mivorio.dev260045.app408352.TrackInfoListener
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before the fields are filled and dialog 2 is shown.
        this.outer.removeDialog(3);
        Radio78999.access$5300(this.outer);
        this.outer.infoItemTitle = this.val$item.title;
        if (trackInfo != null) {
            // Unlike the other activities, the result's title is used here, and no year is read.
            this.outer.infoTrackTitle = trackInfo.title;
            this.outer.infoTrackArtist = trackInfo.artist;
            this.outer.infoTrackAlbum = trackInfo.album;
        } else {
            this.outer.infoTrackTitle = "";
            this.outer.infoTrackArtist = "";
            this.outer.infoTrackAlbum = "";
        }
        // Notes are always cleared, because TrackInfo supplies none here.
        this.outer.infoTrackNotes = "";
        this.outer.infoItemDescription = this.val$item.description;
        Radio78999.access$5000(this.outer);
        // Set before access$5500 and showDialog, unlike the fallback in Radio78999BlankTrackInfoRunnable.
        this.outer.trackInfoAvailable = true;
        Radio78999.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
