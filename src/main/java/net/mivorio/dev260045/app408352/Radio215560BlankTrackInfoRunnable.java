/*
 * Ends a Radio215560 info request without track data. It clears infoTask and pendingItem, resets
 * trackInfoScrollY, and opens dialog 2 with the title and description taken from the item.
 */
package net.mivorio.dev260045.app408352;

/**
 * Shows the track info dialog with the item's own title and description only. Artist, album and
 * year are cleared.
 */
final class Radio215560BlankTrackInfoRunnable implements Runnable {
	final Radio215560 radio;
	final AudioItem item;
	
	Radio215560BlankTrackInfoRunnable(Radio215560 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
        // loading dialog
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;
		radio.trackInfoScrollY = 0;
		// item must be non-null, since its title and description are read directly.
		radio.trackTitle =item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription =item.description;
		radio.showingTrackInfo = true;
		// track info dialog
		radio.showDialog(2);
	}
}
