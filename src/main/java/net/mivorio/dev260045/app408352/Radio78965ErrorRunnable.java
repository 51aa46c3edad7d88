/*
 * Removes dialog 3 from its owner and shows a long toast with the unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78965ErrorRunnable implements Runnable {
    final Radio78965 owner;

    Radio78965ErrorRunnable(Radio78965 radio78965) {
        owner = radio78965;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
