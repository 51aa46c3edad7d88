package net.mivorio.dev260045.app408352;

/**
 * Fills radio's track info fields and opens the info dialog.
 */
final class Radio78997TrackInfoListener implements TrackInfoListener {
		final Radio78997 radio;
		
		final AudioItem item;

		Radio78997TrackInfoListener(Radio78997 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}


		@Override
		public final void onTrackInfo(final TrackInfo info) {
			// dismiss the loading dialog
			radio.removeDialog(3);

			// copy track info data into class variables, ready for the dialog display
			radio.trackInfoTask = null;
			radio.trackInfoTitle = item.title;
			// Null info still opens the dialog, with artist, album and year left blank instead of
			// showing an error.
			if(info != null) {
				radio.trackInfoArtist = info.artist;
				radio.trackInfoAlbum = info.album;
				radio.trackInfoYear = info.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;

			// display the track info
			radio.showingTrackInfo = true;
			radio.trackInfoItem = null;
			radio.showDialog(2);
		}

	}
