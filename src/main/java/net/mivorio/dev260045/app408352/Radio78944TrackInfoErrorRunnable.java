package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78944TrackInfoErrorRunnable
    implements Runnable
{
    final Radio78944 radio;

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed before the toast is shown. Duration 1 is Toast.LENGTH_LONG.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio78944TrackInfoErrorRunnable(Radio78944 radio)
    {
        this.radio = radio;
    }
}
