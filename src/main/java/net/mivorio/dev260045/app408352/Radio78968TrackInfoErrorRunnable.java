/*
 * Failure path for a Radio78968 track info request. It sets no track info field, keeps
 * metadataTask and trackInfoItem, and never calls showDialog(2).
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a toast.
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
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
