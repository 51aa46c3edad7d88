package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78991ToastFailure implements Runnable {
	final Radio78991 radio;

	Radio78991ToastFailure(Radio78991 m) {
		radio = m;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
