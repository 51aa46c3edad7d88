/*
 * Runnable for a failed Radio78991 track info lookup. It removes dialog 3 and shows a long toast,
 * changing no track info field.
 */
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
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
