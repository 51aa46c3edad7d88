/*
 * StreamInfoTask2 callback fixed to one Radio78991 item. The activity's showTrackInfo gets every
 * result with that item. onError writes lastBadHtml for only two codes, so a later matching error
 * overwrites the earlier text.
 */
package net.mivorio.dev260045.app408352;

/**
 * Receives the result of a track info request.
 */
final class Radio78991TrackInfoResultCallback implements StreamInfoTask2.ResultCallback {
	final Radio78991 radio;
	final AudioItem item;

	Radio78991TrackInfoResultCallback(Radio78991 m, AudioItem item) {
		radio = m;
		this.item = item;
	}

	/**
	 * Keeps the raw text for the result codes -3 and -1.
	 *
	 * @param badHtml     The raw text that was read
	 * @param requestType The result code
	 */
	@Override
	public final void onError(String badHtml, int requestType) {
		// Any other result code is ignored, so lastBadHtml keeps its previous value.
		if (requestType != -3 && requestType != -1) {
			return;
		}
		radio.lastBadHtml = badHtml;
	}

	/**
	 * Runs when the track info has been read.
	 *
	 * @param trackInfo The TrackInfo that was read.
	 */
	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		// Hands the result to the activity together with the item it was requested for.
		radio.showTrackInfo(item, trackInfo);
	}
}
