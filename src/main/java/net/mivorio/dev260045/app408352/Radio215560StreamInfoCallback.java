/*
 * Forwards a StreamInfoTask2 result for the bound item to Radio215560.loadTrackInfo. On error, the
 * url is kept in lastBadHtml for codes -1 and -3, matched through the DialogInterface button
 * constants.
 */
package net.mivorio.dev260045.app408352;

import android.content.DialogInterface;

/**
 * Result callback for StreamInfoTask2 that hands results back to the activity for the item it was
 * created with.
 */
final class Radio215560StreamInfoCallback implements StreamInfoTask2.ResultCallback {
	final Radio215560 radio;
	final AudioItem item;
	
	Radio215560StreamInfoCallback(Radio215560 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		radio.loadTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int which) {
		// Only the codes -1 and -3 (the values of BUTTON_POSITIVE and BUTTON_NEUTRAL) record the
		// url in lastBadHtml. Other codes leave it unchanged.
		switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
            case DialogInterface.BUTTON_NEUTRAL:
                // For example, onError(url, -3) sets lastBadHtml, while onError(url, -2), the
                // value of BUTTON_NEGATIVE, leaves it unchanged.
                radio.lastBadHtml = url;
                break;
		}
	}
}
