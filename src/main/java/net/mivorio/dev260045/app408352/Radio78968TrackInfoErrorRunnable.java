package net.mivorio.dev260045.app408352;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a toast. Duration 1 is Toast.LENGTH_LONG.
 */
final class Radio78968TrackInfoErrorRunnable implements Runnable
{

    final Radio78968 radio;

    Radio78968TrackInfoErrorRunnable(Radio78968 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
