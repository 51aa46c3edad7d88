/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	private final Radio187571 owner;
	TrackInfoFailureTask(Radio187571 anOwner) {
		owner = anOwner;
	}

	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
