/*
 * Listener that finishes a metadata lookup for one item on Radio78933. It removes dialog 3, clears
 * metadataLoader, and fills the track fields from the item and the result. It then resets the
 * scroll, sets showingTrackInfo and clears pendingTrack just before showDialog(2).
 */
package net.mivorio.dev260045.app408352;

final class Radio78933TagInfoListener implements TrackInfoListener {
		final Radio78933 radio;
		final AudioItem item;

		Radio78933TagInfoListener(Radio78933 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo) {
			// Dialog 3 is removed before dialog 2 is shown.
			radio.removeDialog(3);
			radio.metadataLoader = null;
			radio.trackTitle = item.title;
			// Title and description always come from the item. Artist, album and year are blanked
			// when no track info arrives.
			if (trackinfo != null) {
				radio.trackArtist = trackinfo.artist;
				radio.trackAlbum = trackinfo.album;
				radio.trackYear = trackinfo.year;
			} else {
				radio.trackArtist = "";
				radio.trackAlbum = "";
				radio.trackYear = "";
			}
			// Always emptied, because the result is never read for this field.
			radio.trackShoutcast = "";
			radio.trackDescription = item.description;
			radio.trackInfoScrollY = 0;
			// The fields and views are filled in before the ready flag is set and the dialog
			// refreshed.
			radio.showingTrackInfo = true;
			radio.pendingTrack = null;
			radio.showDialog(2);
		}
	}
