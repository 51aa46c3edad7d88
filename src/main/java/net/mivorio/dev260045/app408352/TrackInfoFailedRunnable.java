/*
 * Closes dialog 3 on the radio and shows a long toast, with the radio as its Context, saying the
 * track info could not be fetched.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Radio254443 radio;

    TrackInfoFailedRunnable(Radio254443 radio254443) {
        this.radio = radio254443;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
