/*
 * Failure path for a Radio152742 track info lookup. It closes dialog 3 and shows a long toast with
 * unable_to_get_track_info, without opening dialog 2.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

    // Couldn't get track info
    final class Radio152742TrackInfoErrorRunnable implements Runnable {
        Radio152742TrackInfoErrorRunnable(Radio152742 radio) {
            owner = radio;
        }

        final Radio152742 owner;

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
