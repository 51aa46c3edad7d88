/*
 * A Runnable that ends a failed track-info lookup on the activity by dropping dialog 3 and showing
 * a long toast with the unable_to_get_track_info message.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class RadioTrackInfoErrorToast implements Runnable {
    final Radio78979 activity;

    RadioTrackInfoErrorToast(final Radio78979 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
