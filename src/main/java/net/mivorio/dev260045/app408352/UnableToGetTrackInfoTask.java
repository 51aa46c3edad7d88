/*
 * Runnable that closes dialog 3 on the given activity and shows a long toast saying track info
 * could not be read.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
    private final Radio78990 activity;

    UnableToGetTrackInfoTask(Radio78990 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
