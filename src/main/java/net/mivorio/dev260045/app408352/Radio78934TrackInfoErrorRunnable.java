/*
 * Runnable for a failed lookup on Radio78934. It reads and writes no activity field; it only
 * removes the dialog and shows a long toast.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
final class Radio78934TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio78934 radio;

    Radio78934TrackInfoErrorRunnable(Radio78934 radio1)
    {
        radio = radio1;
    }
}
