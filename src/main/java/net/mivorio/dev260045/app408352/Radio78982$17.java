package net.mivorio.dev260045.app408352;

final class Radio78982$17 implements Runnable {
	final Radio78982 radio;
	final AudioItem item;

	Radio78982$17(Radio78982 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run() {
		// Show track info with empty stream details
		radio.removeDialog(3);
		radio.access$5300(radio);
		// Same fields as the track info callback with no info, but access$5500 runs here before
		// the fields are set.
		radio.access$5500(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
