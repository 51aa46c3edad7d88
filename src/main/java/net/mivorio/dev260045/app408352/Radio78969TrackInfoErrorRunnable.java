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
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
