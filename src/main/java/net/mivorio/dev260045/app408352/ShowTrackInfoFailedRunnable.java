/*
 * Removes dialog 3 from the given radio screen and shows a long toast saying the track info could
 * not be fetched, when run.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class ShowTrackInfoFailedRunnable implements Runnable
{
    final Radio78948 radio;

    ShowTrackInfoFailedRunnable(Radio78948 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
