package net.mivorio.dev260045.app408352;

/**
 * Shows the track info dialog with the item's own title and description only. Artist, album and
 * year are cleared.
 */
final class Radio215560$17 implements Runnable {
	final Radio215560 radio;
	final AudioItem item;
	
	Radio215560$17(Radio215560 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
        // loading dialog
        radio.removeDialog(3);
        radio.stopAnimation();
		// Unlike the listener path, album art is refreshed before the track fields change.
		radio.updateTrackInfoAlbumArt();
		radio.trackTitle =item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription =item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		// track info dialog
		radio.showDialog(2);
	}
}
