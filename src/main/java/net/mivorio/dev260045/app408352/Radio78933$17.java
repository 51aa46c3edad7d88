package net.mivorio.dev260045.app408352;

final class Radio78933$17 implements Runnable {
		final Radio78933 radio;
		final AudioItem item;

		Radio78933$17(Radio78933 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			radio.resetTrackInfo();
			// Unlike the listener path, the refresh here runs right after the reset. The item's
			// title and description are filled in after it.
			radio.refreshTrackInfoDialog();
			radio.trackTitle = item.title;
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackGenre = "";
			radio.trackComment = "";
			radio.trackDescription = item.description;
			radio.updateTrackInfoViews();
			radio.trackInfoReady = true;
			radio.showDialog(2);
		}
	}
