/*
 * Routes a stream-info lookup outcome for one captured item to Radio78959: a result goes to
 * onTrackInfo, and two error codes keep the input on lastBadHtml.
 */
package net.mivorio.dev260045.app408352;

import android.content.DialogInterface;

final class Radio78959StreamInfoCallback implements StreamInfoTask2.ResultCallback {
    final AudioItem item;
    final Radio78959 radio;

    Radio78959StreamInfoCallback(Radio78959 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        // The lookup result is handed to the activity together with the item it was requested for.
        this.radio.onTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String input, int whichButton) {
        switch (whichButton) {
        	// Codes -3 and -1 record the url as bad; any other code leaves it.
        	case DialogInterface.BUTTON_NEUTRAL /*-3*/:
        	case DialogInterface.BUTTON_POSITIVE /*-1*/:
        		this.radio.lastBadHtml = input;
        	// The fall-through from -1 into the empty default has no effect.
        	default:
        }
    }

}
