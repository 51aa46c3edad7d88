/*
 * Failure path for Radio78982: it removes dialog 3 and shows a toast, and changes no track info
 * field, trackInfoTask or pendingItem.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78982TrackInfoErrorRunnable implements Runnable {
	final Radio78982 radio;

	Radio78982TrackInfoErrorRunnable(Radio78982 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		// A long toast reports that track info could not be fetched.
		Toast.makeText(radio ,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
