/*
 * Resets the Radio78973 track-info fields from the AudioItem alone, keeping its title and
 * description and blanking artist, album, year and shoutcast, then dismisses dialog 3, refreshes
 * the track-info dialog and shows dialog 2.
 */
package net.mivorio.dev260045.app408352;

final class Radio78973ResetRunnable implements Runnable {
	final Radio78973 radio;
	final AudioItem item;

	Radio78973ResetRunnable(Radio78973 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio78973.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio78973.applyTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio78973.updateTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
