/*
 * Fills the activity's track info from the audio item alone, refreshes the track info text and
 * then opens the track info dialog once the busy dialog is gone.
 */
package net.mivorio.dev260045.app408352;

final class ShowTrackInfoRunnable implements Runnable {

	final Radio_MainMenu activity;
	final AudioItem audioItem;

	ShowTrackInfoRunnable(Radio_MainMenu radiofx, AudioItem audioItem) {
		activity = radiofx;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Remove the busy dialog
		activity.removeDialog(3);
		activity.readTrackCollection();
		activity.trackInfoTitle = audioItem.title;
		// Only the title and description come from the audio item; the other fields are set empty
		// so nothing from an earlier track remains.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.updateTrackInfoText();

		// Show the track info dialog
		activity.showDialog(2);
	}

}
