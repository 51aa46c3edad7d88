/*
 * Copies a tag lookup result for one item into Radio78953's track-info fields and opens dialog 2
 * to show them.
 */
package net.mivorio.dev260045.app408352;

final class Radio78953TagInfoListener implements TrackInfoListener {
	final Radio78953 radio;
	final AudioItem item;

	Radio78953TagInfoListener(Radio78953 radio0, AudioItem item1) {
		radio = radio0;
		item = item1;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		// metadataTask is cleared at once, and pendingItem only just before showDialog(2).
		radio.metadataTask = null;
		radio.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from the previous track never
		// remain.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoYear = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoArtist = "";
		}
		// Shoutcast is always emptied, and the title and description always come from the item,
		// whatever trackInfo holds.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
