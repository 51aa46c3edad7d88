/*
 * Runs after a Radio78960 track info request fails: it removes dialog 3 and shows a long toast,
 * and changes no other state.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78960TrackInfoErrorRunnable implements Runnable
{
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// This closes dialog 3, then reports the failure with a toast.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio78960TrackInfoErrorRunnable(Radio78960 this$0)
	{
		radio = this$0;
	}
	private final Radio78960 radio;
}
