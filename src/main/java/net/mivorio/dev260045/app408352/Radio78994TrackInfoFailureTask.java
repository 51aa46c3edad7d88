/*
 * Runnable for a failed Radio78994 track info lookup. It leaves metadataTask and pendingTrackItem
 * as they are and does not touch the track info fields.
 */
package net.mivorio.dev260045.app408352;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the track info dialog.
 */
final class Radio78994TrackInfoFailureTask implements Runnable {
    final Radio78994 radio;

    Radio78994TrackInfoFailureTask(Radio78994 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
