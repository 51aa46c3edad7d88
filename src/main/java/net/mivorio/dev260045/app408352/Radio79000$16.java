package net.mivorio.dev260045.app408352;

final class Radio79000$16 implements TrackInfoListener {
	
	final Radio79000 radio;

    final AudioItem item;

    Radio79000$16(final Radio79000 radio, final AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }

	/**
	 * Dismisses dialog 3 and shows dialog 2 with the item's title and description. A null result
	 * blanks artist, album and activity.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo jsonTrackInfo) {
		radio.removeDialog(3);
		Radio79000.stopRefreshSpinner(radio);
		radio.trackInfoTitle = item.title;
        if (jsonTrackInfo != null) {
	        radio.trackInfoArtist = jsonTrackInfo.artist;
	        radio.trackInfoAlbum = jsonTrackInfo.album;
	        radio.activity = jsonTrackInfo.activity;
        }
        else {
	        radio.trackInfoArtist = "";
	        radio.trackInfoAlbum = "";
	        radio.activity = "";
        }
        // The shoutcast field is always cleared here, whatever the result.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio79000.updateTrackInfoDisplay(radio);
        radio.showingTrackInfo = true;
        Radio79000.clearTrackInfoFields(radio);
        radio.showDialog(2);
	}
}
