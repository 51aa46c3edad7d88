/*
 * Copies a tag lookup result for one item into Radio78958's track-info fields and then opens
 * dialog 2.
 */
package net.mivorio.dev260045.app408352;

final class Radio78958TagInfoListener
implements TrackInfoListener {

	final Radio78958 owner;
	final AudioItem item;

	Radio78958TagInfoListener(Radio78958 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        // currentTask is cleared at once; pendingItem stays set until just before the dialog is
        // shown.
        this.owner.currentTask = null;

        this.owner.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, showing the item's title and description with blank
        // artist, album and year.
        if (null != info) {
        	this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }

        else {
        	this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast is always emptied, and the description always comes from the item.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        // The scroll resets to 0 so the new text starts at the top.
        this.owner.trackInfoScrollY = 0;
        // Set before the dialog is shown, so it is already true while the dialog is built.
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
