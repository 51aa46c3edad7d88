/*
 * Routes a StreamInfoTask2 track result for the bound item to showTrackInfo. The URL passed with
 * response code -3 or -1 is recorded in lastBadUrl.
 */
package net.mivorio.dev260045.app408352;

/**
 * Callback for a stream info request on one audio item.
 */
final class Radio152743StreamInfoCallback implements StreamInfoTask2.ResultCallback {

	final Radio152743 radio;
	final AudioItem item;

	Radio152743StreamInfoCallback(Radio152743 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(String uriStr, int respCode) {
		// Only codes -3 and -1 record the URL. Other codes keep the previous lastBadUrl.
		if (respCode == -3 || respCode == -1) {
			radio.lastBadUrl = uriStr;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}
}
