/*
 * Handles a failed Radio78953 track-info lookup: dialog 3 is removed and a long toast tells the
 * user.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78953TrackInfoErrorRunnable implements Runnable {
	final Radio78953 radio;

	Radio78953TrackInfoErrorRunnable(Radio78953 radio0) {
		radio = radio0;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
