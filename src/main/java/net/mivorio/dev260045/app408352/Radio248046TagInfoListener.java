/*
 * Listener that turns a track info lookup result into the Radio248046 activity's info fields for
 * one AudioItem. After filling the fields it calls refreshTrackInfoFields and sets
 * showingTrackInfo. Only then does it clear the track info state, just before dialog 2 is shown.
 * The blank runnable does that clearing first instead.
 */
package net.mivorio.dev260045.app408352;

// Fills the track info fields from the looked-up track info and shows the track info dialog.
final class Radio248046TagInfoListener implements TrackInfoListener {
	final Radio248046 radio;
	final AudioItem item;

	Radio248046TagInfoListener(Radio248046 r, AudioItem i) { this.radio = r; this.item = i; }

	@Override
	public final void onTrackInfoLoaded(TrackInfo res) {
		// Dialog 3 and the loading dialog are removed before dialog 2 opens. A null result blanks
		// artist, album and year, so values left from an earlier track are not shown.
		this.radio.removeDialog(3);
        this.radio.hideLoadingDialog();
        this.radio.infoTitle = this.item.title;
		if (res != null) {
            this.radio.infoArtist = res.artist;
            this.radio.infoAlbum = res.album;
            this.radio.infoYear = res.year;
		} else {
            this.radio.infoArtist = "";
            this.radio.infoAlbum = "";
            this.radio.infoYear = "";
		}
        this.radio.infoShoutcast = "";
        this.radio.infoDescription = this.item.description;
        // Runs only after every field is written, including the blanked ones.
        this.radio.refreshTrackInfoFields();
        this.radio.showingTrackInfo = true;
        this.radio.clearTrackInfoState();
        this.radio.showDialog(2);
	}
}
