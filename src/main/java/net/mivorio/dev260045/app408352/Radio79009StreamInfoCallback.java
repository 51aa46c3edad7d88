/*
 * StreamInfoTask2 callback bound to one Radio79009 item at construction. onResult passes that item
 * with the result to showTrackInfo, and onError writes lastBadHtml for two codes.
 */
package net.mivorio.dev260045.app408352;

/**
 * Receives stream info results for one audio item and forwards the track info to the activity.
 */
final class Radio79009StreamInfoCallback implements StreamInfoTask2.ResultCallback {
	final Radio79009 radio;
	final AudioItem item;

	 Radio79009StreamInfoCallback(Radio79009 r, AudioItem item) {
		radio = r;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		// only result codes -3 and -1 keep the returned HTML
		if (code != -3 && code != -1) {
			return;
		}
		// Other codes leave any previously stored HTML unchanged.
		radio.lastBadHtml = html;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		// The item from construction is sent back so showTrackInfo gets the item this request was
		// for.
		radio.showTrackInfo(item, trackInfo);
	}
}
