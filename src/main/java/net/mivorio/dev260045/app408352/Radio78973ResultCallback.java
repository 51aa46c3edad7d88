/*
 * Passes the outcome of a TrackInfoRequest back to the Radio78973 screen: results go to
 * showTrackInfo together with the item given at construction, and some failures record their url
 * in lastFailedUrl.
 */
package net.mivorio.dev260045.app408352;

import net.mivorio.dev260045.app408352.TrackInfoRequest.ResultCallback;

final class Radio78973ResultCallback implements ResultCallback {
	final Radio78973 radio;
	final AudioItem item;

	Radio78973ResultCallback(Radio78973 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onFailure(String url, int resultCode) {
		// only these two result codes remember the failed url
		if (resultCode == -3 || resultCode == -1) {
			radio.lastFailedUrl = url;
		}
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo2) {
		Radio78973.showTrackInfo(radio, item, trackInfo2);
	}
}
