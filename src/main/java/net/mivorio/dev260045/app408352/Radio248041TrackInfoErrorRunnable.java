/*
 * Failure path for a Radio248041 track info lookup. It closes dialog 3 and shows a long toast with
 * unable_to_get_track_info, leaving currentTask, pendingItem and the track fields as they are.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

/**
 * Runnable class used for when the Activity fails to get the Track information
 */
final class Radio248041TrackInfoErrorRunnable implements Runnable {
    final Radio248041 context;

    Radio248041TrackInfoErrorRunnable(Radio248041 context_) {
        context = context_;
    }

    @Override
    public final void run() {
        // 3 is the track info loading dialog
        context.removeDialog(3);
        // Removes a dialog and shows a Toast, so it must run on the UI thread.
        Toast toast = Toast.makeText(context, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();
    }
}
