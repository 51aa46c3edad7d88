/*
 * Failure path for a Radio78999 track info lookup. It calls none of the access helpers and changes
 * no info field, only removing dialog 3 and showing a long toast.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78999TrackInfoErrorRunnable implements Runnable {
    final Radio78999 outer;

    Radio78999TrackInfoErrorRunnable(Radio78999 radio78999) {
        this.outer = radio78999;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed first so the toast is not hidden behind it.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
