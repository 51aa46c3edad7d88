/*
 * Callback that fills the owner's track-info fields with the item's title and description plus the
 * result's artist, album and year. It then resets scrolling and swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev260045.app408352;

final class TrackInfoLoadedListener implements TrackInfoListener {
	private final Radio187571 owner;
	private final AudioItem item;
	TrackInfoLoadedListener(Radio187571 anOwner, AudioItem anItem) {
		owner = anOwner;
		item = anItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}

}
