/*
 * Listener that writes a TrackInfo for one Radio79000 item into the activity's track info fields
 * and replaces dialog 3 with dialog 2. It clears pendingTask at the start and pendingTrackInfoItem
 * just before showDialog(2).
 */
package net.mivorio.dev260045.app408352;

final class Radio79000TagInfoListener implements TrackInfoListener {
	
	final Radio79000 radio;

    final AudioItem item;

    Radio79000TagInfoListener(final Radio79000 radio, final AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }

	/**
	 * Dismisses dialog 3 and shows dialog 2 with the item's title and description. A null result
	 * blanks artist, album and year.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo jsonTrackInfo) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.trackInfoTitle = item.title;
        if (jsonTrackInfo != null) {
	        radio.trackInfoArtist = jsonTrackInfo.artist;
	        radio.trackInfoAlbum = jsonTrackInfo.album;
	        radio.trackInfoYear = jsonTrackInfo.year;
        }
        else {
	        radio.trackInfoArtist = "";
	        radio.trackInfoAlbum = "";
	        radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever the result.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Scroll goes back to 0 so the new content opens at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackInfoItem = null;
        radio.showDialog(2);
	}
}
