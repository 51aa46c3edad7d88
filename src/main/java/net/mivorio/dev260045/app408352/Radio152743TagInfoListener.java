/*
 * On a loaded TrackInfo, closes dialog 3 and calls cancelTrackInfoRequest. It copies the item's
 * title and description and the info's artist, album and year into the Radio152743 fields, calls
 * updateTrackInfoViews and opens dialog 2.
 */
package net.mivorio.dev260045.app408352;

final class Radio152743TagInfoListener implements TrackInfoListener {

	final Radio152743 radio;
	final AudioItem item;

	Radio152743TagInfoListener(Radio152743 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		radio.removeDialog(3);
		radio.cancelTrackInfoRequest();
		radio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with the three fields blank.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.resetTrackInfoFields();
		radio.showDialog(2);
	}
}
