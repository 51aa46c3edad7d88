/*
 * Receives the result of a tag fetch for one audio item on Radio79009, writes the item's title and
 * description plus the fetched artist, album and year into the screen's track info fields, and
 * then shows dialog 2 in place of dialog 3.
 */
package net.mivorio.dev260045.app408352;

/**
 * Fills the track info fields for one item and swaps the waiting dialog for the track info dialog.
 */
final class Radio79009TagInfoListener implements TrackInfoListener {
	final Radio79009 radio;
	final AudioItem item;

	 Radio79009TagInfoListener(Radio79009 r, AudioItem audioItem) {
		radio = r;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3); // wait-for-track-info dialog
		// The fetch has ended, so the screen no longer holds it as its running task.
		radio.currentTask = null;
		// Title and description always come from the item, never from the track info.
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			// Cleared so values from an earlier item are not shown.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog(2); // track info dialog
	}
}
