/*
 * Handles a finished lookup on Radio215560. It closes dialog 3, drops infoTask and pendingItem,
 * fills the track fields from the item and the result, resets trackInfoScrollY and opens dialog 2.
 */
package net.mivorio.dev260045.app408352;

/**
 * Shows the track info dialog once track info arrives for the item.
 */
final class Radio215560TagInfoListener implements TrackInfoListener {
	final Radio215560 radio;
	final AudioItem item;
	
	Radio215560TagInfoListener(Radio215560 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// loading dialog
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackTitle = item.title;
		// A null result leaves artist, album and year empty. The shoutcast field is always
		// cleared.
		if (trackInfo != null) {
			// A non-null result is copied field by field without checks, so a null artist stays
			// null.
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.showingTrackInfo = true;
		radio.trackInfoScrollY = 0;
		// track info dialog
		radio.showDialog(2);
	}

}
