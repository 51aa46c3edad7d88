/*
 * Ends a failed track-info lookup on Radio78944 by closing dialog 3 and telling the user with a
 * long toast; no display field changes.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78944TrackInfoErrorRunnable
    implements Runnable
{
    final Radio78944 radio;

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed before the toast is shown.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio78944TrackInfoErrorRunnable(Radio78944 radio)
    {
        this.radio = radio;
    }
}
