/*
 * Runnable for a failed lookup on Radio254441. Apart from removing dialog 3 it only shows a long
 * toast, so trackInfoTask, pendingTrackItem and the info fields keep their values.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio254441TrackInfoErrorRunnable implements Runnable {

    Radio254441TrackInfoErrorRunnable(net.mivorio.dev260045.app408352.Radio254441 radio) {
        this.radio = radio;
    }

    @Override
    final public void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final net.mivorio.dev260045.app408352.Radio254441 radio;
}
