/*
 * Listener that fills Radio78988's track info fields for one item when a TrackInfo arrives, then
 * swaps dialog 3 for dialog 2. Title and description come from the item. Artist, album and year
 * start empty and are replaced only by a non-null result, and shoutcast always ends empty.
 */
package net.mivorio.dev260045.app408352;

final class Radio78988TagInfoListener implements TrackInfoListener {
	final Radio78988 this$0;
	final AudioItem val$ai;

	Radio78988TagInfoListener(Radio78988 activity, AudioItem ai) {
		this.this$0 = activity;
		this.val$ai = ai;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Fields are cleared before the null check so a null trackInfo leaves artist, album and
		// year blank instead of showing the previous track's values. Dialog 3 is removed before
		// dialog 2 is shown.
		this$0.removeDialog(3);
		// Clearing pendingTask and pendingItem marks the lookup as done before the dialog is
		// shown.
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$ai.title;
		this$0.trackInfoArtist = "";	// will be overridden by what is returned by server
		this$0.trackInfoAlbum = "";	// will be overridden by what is returned by server
		this$0.trackInfoYear = "";	// will be overridden by what is returned by server
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$ai.description;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		this$0.showingTrackInfo = true;
		this$0.trackInfoScrollY = 0;
		this$0.showDialog(2);
	}
}
