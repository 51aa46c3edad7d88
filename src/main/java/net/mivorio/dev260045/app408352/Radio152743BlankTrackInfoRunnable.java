/*
 * Closes dialog 3, calls cancelTrackInfoRequest and resetTrackInfoFields, and opens dialog 2. The
 * dialog shows only the item's title and description, with the other fields empty.
 */
package net.mivorio.dev260045.app408352;

final class Radio152743BlankTrackInfoRunnable implements Runnable {

	final Radio152743 radio;
	final AudioItem item;

	Radio152743BlankTrackInfoRunnable(Radio152743 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelTrackInfoRequest();
		radio.resetTrackInfoFields();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// updateTrackInfoViews runs after every field is assigned, so the views receive this
		// item's values.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
