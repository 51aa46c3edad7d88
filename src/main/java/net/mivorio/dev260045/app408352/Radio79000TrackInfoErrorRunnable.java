/*
 * Failure path for a Radio79000 track info lookup. It removes dialog 3 and shows a long toast
 * without clearing pendingTask or pendingTrackInfoItem.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio79000TrackInfoErrorRunnable implements Runnable {
	
	final Radio79000 radio;

	Radio79000TrackInfoErrorRunnable(final Radio79000 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
