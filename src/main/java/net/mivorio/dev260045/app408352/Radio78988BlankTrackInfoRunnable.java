/*
 * Runnable that shows dialog 2 for one item in Radio78988 without looked-up info, after removing
 * dialog 3 and clearing pendingTask and pendingItem so the lookup counts as finished.
 */
package net.mivorio.dev260045.app408352;

final class Radio78988BlankTrackInfoRunnable implements Runnable {
	final Radio78988 this$0;
	final AudioItem val$ai;

	Radio78988BlankTrackInfoRunnable(Radio78988 activity, AudioItem ai) {
		this.this$0 = activity;
		this.val$ai = ai;
	}

	@Override
	public final void run() {
		// Shows the track info dialog with only the item's own title and description. Artist,
		// album, year and shoutcast stay blank.
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		// The scroll position goes back to 0 before the fields change, so dialog 2 opens at the
		// top.
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoTitle = val$ai.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$ai.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
