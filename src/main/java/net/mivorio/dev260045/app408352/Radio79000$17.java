package net.mivorio.dev260045.app408352;

final class Radio79000$17 implements Runnable {

	final Radio79000 radio;

	final AudioItem item;

	Radio79000$17(final Radio79000 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio79000.stopRefreshSpinner(radio);
        Radio79000.clearTrackInfoFields(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.activity = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio79000.updateTrackInfoDisplay(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
