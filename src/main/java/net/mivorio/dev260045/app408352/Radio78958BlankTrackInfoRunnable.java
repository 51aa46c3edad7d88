/*
 * Opens Radio78958's track-info dialog for an item without lookup data, after clearing the current
 * task and pending item.
 */
package net.mivorio.dev260045.app408352;

final class Radio78958BlankTrackInfoRunnable
implements Runnable {
	final Radio78958 owner;
	final AudioItem item;

	Radio78958BlankTrackInfoRunnable(Radio78958 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void run() {
        owner.removeDialog(3);
        this.owner.currentTask = null;
        this.owner.pendingItem = null;
        Radio78958 radio = this.owner;
        // Only the item's title and description are kept; the looked-up fields are set empty, not
        // null.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        this.owner.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
