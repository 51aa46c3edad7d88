/*
 * Handles a failed Radio78958 track-info lookup: dialog 3 is removed and a long toast reports it,
 * with no field changed.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78958TrackInfoErrorRunnable
implements Runnable {
	final Radio78958 owner;

	Radio78958TrackInfoErrorRunnable(Radio78958 owner) {
		super();
		this.owner = owner;
	}

	@Override
    public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
