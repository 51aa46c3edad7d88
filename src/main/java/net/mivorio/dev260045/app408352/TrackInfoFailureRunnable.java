/*
 * Removes dialog 3 on the Radio78983 context and shows a long toast saying the track info could
 * not be obtained.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Radio78983 radio;

    TrackInfoFailureRunnable(Radio78983 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
