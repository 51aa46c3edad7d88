/*
 * Runnable that removes dialog 3 from the given Radio152741, then shows a long toast saying track
 * info could not be fetched.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio152741 outer;

    TrackInfoErrorTask(Radio152741 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        // Display error message
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
