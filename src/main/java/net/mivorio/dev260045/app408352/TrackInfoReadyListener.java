/*
 * Handles track info arriving for one audio item by writing its title and description, plus
 * artist, album and year when info is present, into the activity and then showing the track info
 * dialog.
 */
package net.mivorio.dev260045.app408352;

final class TrackInfoReadyListener implements TrackInfoListener {

	final Radio_MainMenu activity;
	final AudioItem audioItem;

	TrackInfoReadyListener(Radio_MainMenu radiofx, AudioItem audioItem) {
		activity = radiofx;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Remove the busy dialog
		activity.removeDialog(3);
		activity.readTrackCollection();
		activity.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than left over from an earlier track.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;

		activity.updateTrackInfoText();
		// Show the track info dialog
		activity.showDialog(2);
	}

}
