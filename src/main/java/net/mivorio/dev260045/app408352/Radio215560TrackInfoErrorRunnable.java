/*
 * Failure handler for a Radio215560 lookup. It leaves infoTask, pendingItem and the track fields
 * untouched.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

/**
 * Closes the loading dialog and shows a toast. The track info dialog is not opened.
 */
final class Radio215560TrackInfoErrorRunnable implements Runnable {
	final Radio215560 radio;
	
	Radio215560TrackInfoErrorRunnable(Radio215560 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		// loading dialog
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
