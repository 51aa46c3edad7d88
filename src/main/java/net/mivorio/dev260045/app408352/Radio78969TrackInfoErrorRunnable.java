/*
 * Runs when a Radio78969 track info lookup fails. It removes dialog 3 and shows a long toast, and
 * leaves the track info fields, infoTask and pendingItem unchanged.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78969TrackInfoErrorRunnable implements Runnable {

    final Radio78969 radio;

    Radio78969TrackInfoErrorRunnable (Radio78969 activity)
    {
        super();
        radio = activity;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
