package net.mivorio.dev260045.app408352;

final class Radio78933$16 implements TrackInfoListener {
		final Radio78933 radio;
		final AudioItem item;

		Radio78933$16(Radio78933 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo) {
			// Dialog 3 is removed before dialog 2 is shown.
			radio.removeDialog(3);
			radio.resetTrackInfo();
			radio.trackTitle = item.title;
			// Title and description always come from the item. Artist, album and genre are blanked
			// when no track info arrives.
			if (trackinfo != null) {
				radio.trackArtist = trackinfo.artist;
				radio.trackAlbum = trackinfo.album;
				radio.trackGenre = trackinfo.genre;
			} else {
				radio.trackArtist = "";
				radio.trackAlbum = "";
				radio.trackGenre = "";
			}
			radio.trackComment = "";
			radio.trackDescription = item.description;
			radio.updateTrackInfoViews();
			// The fields and views are filled in before the ready flag is set and the dialog
			// refreshed.
			radio.trackInfoReady = true;
			radio.refreshTrackInfoDialog();
			radio.showDialog(2);
		}
	}
