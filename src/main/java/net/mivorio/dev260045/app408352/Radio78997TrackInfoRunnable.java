package net.mivorio.dev260045.app408352;

/**
 * Opens the track info dialog with only the item's title and description. All other fields are
 * blank.
 */
final class Radio78997TrackInfoRunnable implements Runnable {
	final Radio78997 radio;
	final AudioItem item;

	Radio78997TrackInfoRunnable(Radio78997 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void run() {
		// Dismiss the loading dialog
		radio.removeDialog(3);

		// copy track info data into class variables, ready for the dialog display
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;

		// display the track info
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
