/*
 * Handles a failed Radio78959 track-info lookup by removing dialog 3 and showing a long toast.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78959TrackInfoErrorRunnable implements Runnable {
    final Radio78959 radio;

    Radio78959TrackInfoErrorRunnable(Radio78959 radio) {
        this.radio = radio;
    }

    // we'll let the user know there is no info on this track
    @Override
    public final void run() {
        // Dialog 3 is removed first, so it does not stay on screen behind the toast.
        this.radio.removeDialog(3);
        // The toast uses the activity as its context; no track-info field is changed.
        Toast.makeText(this.radio,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
