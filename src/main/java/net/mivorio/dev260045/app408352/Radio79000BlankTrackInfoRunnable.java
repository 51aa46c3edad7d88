/*
 * Runnable that shows dialog 2 for one Radio79000 item with no looked-up info. It removes dialog
 * 3, clears pendingTask and pendingTrackInfoItem, takes title and description from the item, and
 * blanks artist, album, year and shoutcast.
 */
package net.mivorio.dev260045.app408352;

final class Radio79000BlankTrackInfoRunnable implements Runnable {

	final Radio79000 radio;

	final AudioItem item;

	Radio79000BlankTrackInfoRunnable(final Radio79000 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
