/*
 * Runnable for a failed track info lookup in Radio78985. It removes dialog 3, shows a long
 * unable_to_get_track_info toast, and leaves every track info field as it was.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78985TrackInfoErrorRunnable
    implements Runnable
{

    final Radio78985 radio;

    Radio78985TrackInfoErrorRunnable(Radio78985 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
