/*
 * Runnable that closes dialog 3 on the given Radio215561 activity and shows a long toast saying
 * the track info could not be fetched.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable {
    final Radio215561 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorRunnable(Radio215561 radio215561) {
        activity = radio215561;
    }
}
