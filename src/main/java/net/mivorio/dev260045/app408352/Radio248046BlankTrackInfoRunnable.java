/*
 * Runnable that opens the track info dialog for an item without lookup data. It works on the
 * Radio248046 activity's info fields and dialogs, and it needs both references, which are set at
 * construction.
 */
package net.mivorio.dev260045.app408352;

// Shows the track info dialog with only the item's title and description.
final class Radio248046BlankTrackInfoRunnable implements Runnable {
	final Radio248046 radio;
	final AudioItem item;

	Radio248046BlankTrackInfoRunnable(Radio248046 r, AudioItem i) { this.radio = r; this.item = i; }

	@Override
	public final void run() {
		// This is the same as the null-result path of Radio248046TagInfoListener, except that clearTrackInfoState runs
		// before the fields are set rather than after.
		this.radio.removeDialog(3);
        this.radio.hideLoadingDialog();
        this.radio.clearTrackInfoState();
        this.radio.infoTitle = this.item.title;
        this.radio.infoArtist = "";
        this.radio.infoAlbum = "";
        this.radio.infoYear = "";
        this.radio.infoShoutcast = "";
        this.radio.infoDescription = this.item.description;
        // Runs after all six fields are written, so anything it reads already sees this item's
        // values and none from a previous track.
        this.radio.refreshTrackInfoFields();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
	}
}
