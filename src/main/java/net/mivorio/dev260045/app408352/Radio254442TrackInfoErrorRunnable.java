/*
 * Runnable for a failed lookup on Radio254442. The owner's pendingTask, pendingItem and track info
 * fields are left as they were; only the dialog and the toast change.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Radio254442TrackInfoErrorRunnable
    implements Runnable
{

    final Radio254442 owner;

    Radio254442TrackInfoErrorRunnable(Radio254442 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
