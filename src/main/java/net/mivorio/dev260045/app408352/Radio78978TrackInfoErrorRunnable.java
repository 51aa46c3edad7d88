/*
 * Failure path for a Radio78978 track info request: it changes no track info field, trackInfoTask
 * or pendingTrackItem, and dialog 2 is not shown.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
final class Radio78978TrackInfoErrorRunnable implements Runnable {
   final Radio78978 this$0;

   Radio78978TrackInfoErrorRunnable(Radio78978 radio) {
      this.this$0 = radio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
