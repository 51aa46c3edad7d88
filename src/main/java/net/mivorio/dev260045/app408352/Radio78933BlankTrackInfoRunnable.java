/*
 * Runnable that shows dialog 2 for an item on Radio78933 without lookup data. First it removes
 * dialog 3, clears metadataLoader and pendingTrack, and blanks every field except the item's title
 * and description.
 */
package net.mivorio.dev260045.app408352;

final class Radio78933BlankTrackInfoRunnable implements Runnable {
		final Radio78933 radio;
		final AudioItem item;

		Radio78933BlankTrackInfoRunnable(Radio78933 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			radio.metadataLoader = null;
			radio.pendingTrack = null;
			radio.trackTitle = item.title;
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
			radio.trackShoutcast = "";
			radio.trackDescription = item.description;
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	}
