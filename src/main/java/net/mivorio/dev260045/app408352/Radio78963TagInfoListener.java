/*
 * Loads a tag lookup result for one AudioItem into the Radio78963 track info fields and opens
 * dialog 2. The title and description always come from the item. Artist, album and year come from
 * the TrackInfo when one is present.
 */
package net.mivorio.dev260045.app408352;

	final class Radio78963TagInfoListener implements TrackInfoListener {
		final Radio78963 outer;
		final AudioItem item;

		Radio78963TagInfoListener(Radio78963 o, AudioItem i) {
			outer = o;
			item = i;
		}

		public final void onTrackInfo(final TrackInfo track) {
			// Dialog 3 and the pending task are removed before the fields are filled and
			// showDialog(2) runs.
			outer.removeDialog(3);
			outer.pendingTask = null;
			outer.trackInfoTitle = item.title;
			// A null track leaves artist, album and year empty rather than null.
			if (track != null) {
				outer.trackInfoArtist = track.artist;
				outer.trackInfoAlbum = track.album;
				outer.trackInfoYear = track.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}

			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.trackInfoScrollY = 0;

			outer.showingTrackInfo = true;
			// pendingTrackItem is cleared after the fields are filled.
			// Radio78963BlankTrackInfoRunnable clears it before them, but on both paths it is null
			// before showDialog(2).
			outer.pendingTrackItem = null;
			outer.showDialog(2);
		}
	}
