/*
 * Runnable for a failed lookup on Radio78941. currentTask and pendingTrackItem keep their values,
 * unlike in the two success paths.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

final class Radio78941TrackInfoErrorTask implements Runnable {
  Radio78941TrackInfoErrorTask(Radio78941 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // Only dismisses dialog 3 and shows a long toast. No track-info fields change.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Radio78941 owner;
}
