/*
 * Handles a failed Radio78950 track-info lookup by removing dialog 3 and showing a long toast.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

// from class:
//     Radio78950
final class Radio78950TrackInfoErrorRunnable implements Runnable {
  Radio78950TrackInfoErrorRunnable(Radio78950 radio) {
    this.radio = radio;
  }

  final Radio78950 radio;
  
  @Override
  public final void run() {
    // Dismisses dialog 3 and shows only a toast. No track-info fields are changed.
    radio.removeDialog(3);
    // The toast uses the activity as its context.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
