/*
 * Handles a failed Radio78946 track-info lookup: the progress dialog is removed and a long toast
 * reports the failure.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78946TrackInfoErrorRunnable implements Runnable {

    final Radio78946 radio;

    Radio78946TrackInfoErrorRunnable(Radio78946 radio) {
        this.radio = radio;
    }

    /**
     * Failure path: closes dialog 3 and shows a long toast instead of dialog 2.
     */
    @Override
    public final void run() {
        radio.removeDialog(Radio78946.DIALOG_GETTING_TRACK_INFO);
        // No track-info field or task reference is touched, so earlier values stay as they were.
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }

} /* End of class Radio78946TrackInfoErrorRunnable */
