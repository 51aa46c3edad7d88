/*
 * Runnable for a failed Radio78989 track info lookup. It leaves trackInfoTask and pendingItem set,
 * unlike the other two paths that clear them, and ends with a long toast.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78989TrackInfoErrorRunnable implements Runnable {
    final Radio78989 this$0;

    Radio78989TrackInfoErrorRunnable(Radio78989 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        // Only removes dialog 3 and shows the toast. No track info fields are changed.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
