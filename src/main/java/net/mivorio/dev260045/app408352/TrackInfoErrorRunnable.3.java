/*
 * Closes the busy dialog and tells the user, with a long toast, that track info could not be
 * fetched.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio_MainMenu activity;

	TrackInfoErrorRunnable(Radio_MainMenu radiofx) {
		activity = radiofx;
	}

	@Override
	public final void run() {
		// Remove the busy dialog
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
