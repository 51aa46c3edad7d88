/*
 * Error path of the Radio79009 track info fetch, run with the screen as the toast's context;
 * unlike the success path it leaves currentTask and the info fields untouched.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

/**
 * Closes the waiting dialog and reports that track info could not be fetched.
 */
final class Radio79009TrackInfoErrorRunnable implements Runnable {
	final Radio79009 radio;

	 Radio79009TrackInfoErrorRunnable(Radio79009 r) {
		radio = r;
	}

	@Override
	public final void run() {
		radio.removeDialog(3); // wait-for-track-info dialog
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
