/*
 * Failure path for a Radio78988 track info lookup. Unlike the other two paths, it clears neither
 * pendingTask nor pendingItem and changes no track info field.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78988TrackInfoErrorRunnable implements Runnable {

	final Radio78988 this$0;

	Radio78988TrackInfoErrorRunnable(Radio78988 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		// Reports failure with a long toast after removing dialog 3, instead of showing dialog 2.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
