/*
 * Runnable for a failed lookup on Radio78938. It calls neither resetTrackInfo nor
 * hideTrackInfoProgress and leaves every owner field as it was.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78938TrackInfoErrorRunnable
	implements Runnable
{
	final Radio78938 owner;

	Radio78938TrackInfoErrorRunnable(Radio78938 paramRadio78938)
	{
		owner = paramRadio78938;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a toast instead of the track info.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
