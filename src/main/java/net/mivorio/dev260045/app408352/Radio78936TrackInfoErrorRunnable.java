/*
 * Runnable for a failed lookup on Radio78936. It makes none of the access$ calls and writes no
 * track info field; it only removes the dialog and shows a long toast.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78936TrackInfoErrorRunnable implements Runnable {
    final Radio78936 radio;

    Radio78936TrackInfoErrorRunnable(final Radio78936 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
