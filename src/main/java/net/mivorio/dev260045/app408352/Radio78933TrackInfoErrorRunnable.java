/*
 * Runnable for a failed lookup on Radio78933. metadataLoader and pendingTrack keep their values,
 * and a long toast reports the failure.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78933TrackInfoErrorRunnable implements Runnable {
		final Radio78933 radio;

		Radio78933TrackInfoErrorRunnable(Radio78933 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			// Only the dialog is removed. Track fields are left unchanged.
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
