/*
 * Failure path for Radio78984: it removes dialog 3 and shows a long unable_to_get_track_info
 * toast, and leaves infoTask, pendingItem and the track info fields unchanged.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78984TrackInfoFailedRunnable implements Runnable {
    Radio78984TrackInfoFailedRunnable(Radio78984 radio78984) {
        radio = radio78984;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio78984 radio;
}
