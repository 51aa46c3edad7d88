/*
 * Failure path for a Radio78993 track info lookup. Unlike the other two paths, it leaves
 * currentTask and gettingTrackInfo set and changes no track info field.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched: removes dialog 3 and shows a long toast instead of
 * dialog 2.
 */
final class Radio78993TrackInfoErrorRunnable implements Runnable {
    final Radio78993 owner;

    Radio78993TrackInfoErrorRunnable(Radio78993 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
