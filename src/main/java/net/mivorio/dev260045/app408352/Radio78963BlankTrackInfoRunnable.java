/*
 * Fills the Radio78963 track info fields from one AudioItem when no lookup result is used, then
 * opens dialog 2. Only the title and description come from the item, and every other text field is
 * set to an empty string.
 */
package net.mivorio.dev260045.app408352;

	// Shows the track info dialog with default values only
	final class Radio78963BlankTrackInfoRunnable implements Runnable {
		final Radio78963 outer;
		final AudioItem item;

		Radio78963BlankTrackInfoRunnable(Radio78963 o, AudioItem i) {
			outer = o;
			item = i;
		}

		public final void run() {
			outer.removeDialog(3);
			outer.pendingTask = null;
			// Same steps as the track info callback but with no lookup result. The request is
			// dropped first, and showDialog(2) follows once the fields are set.
			outer.pendingTrackItem = null;
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";

			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			// The scroll offset goes back to 0, so an earlier item's position is not reused.
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}
