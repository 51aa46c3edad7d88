/*
 * Loads a tag lookup result for one AudioItem into Radio78982. trackInfoTask is cleared first,
 * then the fields are written, and pendingItem is cleared just before dialog 2 opens.
 */
package net.mivorio.dev260045.app408352;

final class Radio78982TagInfoListener implements TrackInfoListener {
	final Radio78982 radio;
	final AudioItem item;

	Radio78982TagInfoListener(Radio78982 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
	    // Show track info
		radio.removeDialog(3);
		radio.trackInfoTask = null;

		radio.trackInfoTitle = item.title;
		// Null info leaves artist, album and year empty; title and description always come from
		// the item.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is blank whether or not info arrived.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}

}
