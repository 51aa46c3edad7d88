/*
 * Closes dialog 3 on Radio187572 and shows a long toast with unable_to_get_track_info, leaving
 * dialog 2 closed.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

/**
 * Shown when the track info couldn't be obtained.
 */
final class Radio187572ShowErrorRunnable
        implements Runnable {
    final Radio187572 radio;

    Radio187572ShowErrorRunnable(Radio187572 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
