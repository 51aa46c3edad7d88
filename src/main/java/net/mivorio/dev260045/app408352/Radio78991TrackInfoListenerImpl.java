/*
 * Copies a TrackInfo for one Radio78991 item into the activity's track info fields and shows
 * dialog 2. Title and description always come from the item; artist, album and year come from the
 * result when it is not null.
 */
package net.mivorio.dev260045.app408352;

/**
 * A listener for when a TrackInfo object has been gathered.
 */
final class Radio78991TrackInfoListenerImpl implements TrackInfoListener {
	final Radio78991 radio;
	final AudioItem item;

	Radio78991TrackInfoListenerImpl(Radio78991 m, AudioItem item) {
		radio = m;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, on every path.
		radio.removeDialog(3);
		// Clearing pendingTask and pendingItem marks the request as handled before the dialog
		// opens.
		radio.pendingTask = null;
		radio.pendingItem = null;
		// set global text fields for display on track info dialog
		radio.trackInfoTitle = item.title;
		// A null result falls back to empty strings, so these fields are never set to null here.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Shoutcast is blanked on both paths.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.trackInfoScrollY = 0;
		radio.showDialog(2);
	}
}
