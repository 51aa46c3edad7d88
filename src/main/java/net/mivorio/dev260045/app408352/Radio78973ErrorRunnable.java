/*
 * Removes dialog 3 from the Radio78973 activity and shows a long toast saying track information
 * could not be fetched.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78973ErrorRunnable implements Runnable {
	final Radio78973 radio;

	Radio78973ErrorRunnable(Radio78973 radio) {
		this.radio = radio;
	}

    @Override
    public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
