/*
 * Handles a failed Radio78956 track-info lookup by removing dialog 3 and showing a long toast; no
 * field changes.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78956TrackInfoErrorRunnable implements Runnable {
    final Radio78956 activity;

    Radio78956TrackInfoErrorRunnable(Radio78956 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        // Toast.makeText needs a thread with a Looper.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
