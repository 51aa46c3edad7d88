/*
 * Runnable that opens dialog 2 for one Radio78999 item without looked-up track data. It removes
 * dialog 3, calls the access$5300, access$5500 and access$5000 helpers, and fills infoItemTitle
 * and infoItemDescription from the item while blanking the four infoTrack fields.
 */
package net.mivorio.dev260045.app408352;

final class Radio78999BlankTrackInfoRunnable implements Runnable {
    final Radio78999 outer;
    final AudioItem val$item;

    Radio78999BlankTrackInfoRunnable(Radio78999 radio78999, AudioItem audioItem) {
        this.outer = radio78999;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Fallback when track details can't be fetched: shows item title and description with
        // empty track fields.
        this.outer.removeDialog(3);
        // Both helpers run here before the fields are set, while the TagInfo listener calls
        // access$5500 only after the fields and trackInfoAvailable are set.
        Radio78999.access$5300(this.outer);
        Radio78999.access$5500(this.outer);
        this.outer.infoItemTitle = this.val$item.title;
        this.outer.infoTrackTitle = "";
        this.outer.infoTrackArtist = "";
        this.outer.infoTrackAlbum = "";
        this.outer.infoTrackNotes = "";
        this.outer.infoItemDescription = this.val$item.description;
        Radio78999.access$5000(this.outer);
        // Set true even though no track details exist, so dialog 2 still opens.
        this.outer.trackInfoAvailable = true;
        this.outer.showDialog(2);
    }
}
