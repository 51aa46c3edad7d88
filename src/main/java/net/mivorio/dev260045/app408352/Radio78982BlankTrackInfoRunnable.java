/*
 * Fills the Radio78982 track info fields from an AudioItem alone and opens dialog 2. Artist,
 * album, year and shoutcast are set to empty strings.
 */
package net.mivorio.dev260045.app408352;

final class Radio78982BlankTrackInfoRunnable implements Runnable {
	final Radio78982 radio;
	final AudioItem item;

	Radio78982BlankTrackInfoRunnable(Radio78982 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run() {
		// Show track info with empty stream details
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		// Same fields as the track info callback with no info, but pendingItem is cleared here before
		// the fields are set.
		radio.pendingItem = null;

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		// showingTrackInfo is true before showDialog(2) runs, as in Radio78982TagInfoListener.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
