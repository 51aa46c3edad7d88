/*
 * Receives fetched track information for one AudioItem and fills the Radio78973 track-info fields,
 * taking title and description from the item and artist, album and year from the result, then
 * dismisses dialog 3 and shows dialog 2.
 */
package net.mivorio.dev260045.app408352;

final class Radio78973TrackInfoListener implements TrackInfoListener { 
	final Radio78973 radio;
	final AudioItem item;

	Radio78973TrackInfoListener(Radio78973 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio78973.clearTrackInfo(radio);
			
		radio.trackInfoTitle = item.title;

		// A null result still opens dialog 2, with artist, album and year left empty; shoutcast is
		// blanked in every case.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio78973.applyTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio78973.updateTrackInfoDialog(radio);
		radio.showDialog(2);
    }
}
