/*
 * Runnable for Radio79009 that closes dialog 3 and clears currentTask and pendingTrackItem so the
 * lookup counts as finished. It then fills the track info fields from the item alone, resets
 * scroll to 0 and opens dialog 2.
 */
package net.mivorio.dev260045.app408352;

/**
 * Fallback that shows the track info dialog with only the item's title and description. Other
 * fields are cleared so earlier values are not shown.
 */
final class Radio79009BlankTrackInfoRunnable implements Runnable {
	final Radio79009 radio;
	final AudioItem item;

	 Radio79009BlankTrackInfoRunnable(Radio79009 r, AudioItem audioItem) {
		radio = r;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3); // wait-for-track-info dialog
		radio.currentTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2); // track info dialog
	}
}
