/*
 * Runs when a Radio78971 track info lookup fails. It changes no track info field, infoTask or
 * trackInfoItem; it only removes dialog 3 and shows a long toast.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78971TrackInfoErrorRunnable implements Runnable
{
    final Radio78971 radio;

    Radio78971TrackInfoErrorRunnable(Radio78971 radio)
    {
        this.radio = radio;
    }

    @Override
    public void run()
    {
        // Dialog 3 is removed before the failure toast so it is not left open.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
