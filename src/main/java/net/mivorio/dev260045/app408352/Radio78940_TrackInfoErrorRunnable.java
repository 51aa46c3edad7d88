/*
 * Removes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78940_TrackInfoErrorRunnable implements Runnable {
    final Radio78940 owner;

    Radio78940_TrackInfoErrorRunnable(Radio78940 radio) {
        owner = radio;
    }


    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
