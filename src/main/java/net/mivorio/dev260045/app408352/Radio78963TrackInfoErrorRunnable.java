/*
 * Failure path for a Radio78963 track info request: it shows a long toast and leaves pendingTask,
 * pendingTrackItem and every track info field unchanged.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78963TrackInfoErrorRunnable implements Runnable {
		final Radio78963 outer;

	Radio78963TrackInfoErrorRunnable(Radio78963 o) {
		outer=o;
	}

		public final void run() {
			// Dismisses dialog 3 before the failure toast is shown.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
