package net.mivorio.dev260045.app408352;

import android.widget.Toast;

/**
 * Must run on the main thread, because it closes a dialog and shows a toast using radio as the
 * Context.
 */
final class Radio78997ErrorRunnable implements Runnable {
	final Radio78997 radio;

	Radio78997ErrorRunnable(Radio78997 radio) {
		this.radio = radio;
	}


	@Override
	public final void run() {
		// Dismiss the loading dialog
		radio.removeDialog(3);

		// display 'unable to load track info' as a toast
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
