/*
 * Runnable for a failed track info lookup on Radio248044. It removes dialog 3 and shows a long
 * toast, and it leaves the activity's info fields and pending references unchanged.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio248044TrackInfoErrorRunnable
    implements Runnable
{

    final Radio248044 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio248044TrackInfoErrorRunnable(Radio248044 radio1)
    {
        radio = radio1;
    }
}
