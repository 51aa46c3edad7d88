/*
 * Failure path for Radio78970: it removes dialog 3, shows a long unable_to_get_track_info toast,
 * and changes no track info field.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78970TrackInfoErrorRunnable implements Runnable {
    final Radio78970 radio;

    Radio78970TrackInfoErrorRunnable(Radio78970 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
