/*
 * Completes a Radio78978 track info request with no lookup data. It removes dialog 3, clears
 * trackInfoTask and pendingTrackItem, writes the fields from the captured AudioItem and opens
 * dialog 2.
 */
package net.mivorio.dev260045.app408352;

/**
 * Shows track info from the captured AudioItem alone: artist, album, year and Shoutcast are left
 * blank.
 */
final class Radio78978BlankTrackInfoRunnable implements Runnable {
	final Radio78978 this$0;
	final AudioItem val$track;

	Radio78978BlankTrackInfoRunnable(Radio78978 radio, AudioItem track) {
		this.this$0 = radio;
		this.val$track = track;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		// Unlike the listener in Radio78978TagInfoListener, this clears the pending item before the fields are set.
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.val$track.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$track.description;
		this.this$0.trackInfoScrollY = 0;
		// showingTrackInfo is set just before showDialog(2), in the same order as
		// Radio78978TagInfoListener.
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
