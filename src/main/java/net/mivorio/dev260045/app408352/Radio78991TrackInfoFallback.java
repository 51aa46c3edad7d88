/*
 * Runnable that fills Radio78991's track info fields from the item alone and opens dialog 2,
 * clearing pendingTask and pendingItem first so the lookup counts as done.
 */
package net.mivorio.dev260045.app408352;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Radio78991TrackInfoFallback implements Runnable {
	final Radio78991 radio;
	final AudioItem item;

	Radio78991TrackInfoFallback(Radio78991 m, AudioItem item) {
		radio = m;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
		// Here the scroll position is reset before the fields are set, unlike in
		// Radio78991TrackInfoListenerImpl.
		radio.trackInfoScrollY = 0;
		// set global text fields for display on track info dialog
		radio.trackInfoTitle = item.title;
		// These are the same empty values that Radio78991TrackInfoListenerImpl uses for a null
		// result.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		// Shoutcast is blanked as well, so all four looked-up fields are empty.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
