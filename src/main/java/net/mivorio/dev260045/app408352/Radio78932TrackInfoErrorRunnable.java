/*
 * Runnable for a failed lookup on Radio78932. It leaves currentTask, pendingTrackItem and all
 * track info fields unchanged and opens no dialog.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78932TrackInfoErrorRunnable implements Runnable {
    final Radio78932 activity;

    Radio78932TrackInfoErrorRunnable(Radio78932 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and tells the user by toast that no track info was obtained.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
