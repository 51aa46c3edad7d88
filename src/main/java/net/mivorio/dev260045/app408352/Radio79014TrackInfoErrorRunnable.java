/*
 * Failure path of the Radio79014 track info fetch: dismisses dialog 3 and shows a long toast,
 * while trackInfoTask and the info fields stay as they were.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio79014TrackInfoErrorRunnable
    implements Runnable
{
    final Radio79014 radio;

    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is removed first so the failure does not leave it showing.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio79014TrackInfoErrorRunnable(Radio79014 radio1)
    {
        radio = radio1;
    }
}
