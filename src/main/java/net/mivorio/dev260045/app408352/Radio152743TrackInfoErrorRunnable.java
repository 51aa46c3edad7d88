/*
 * Failure path that closes dialog 3 and shows a long toast with unable_to_get_track_info; dialog 2
 * is not opened.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio152743TrackInfoErrorRunnable implements Runnable {

	final Radio152743 radio;

	Radio152743TrackInfoErrorRunnable(Radio152743 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
