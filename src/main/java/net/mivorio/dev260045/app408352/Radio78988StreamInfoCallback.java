/*
 * Ties a StreamInfoTask2 request to one item of Radio78988. onResult hands the item and result to
 * showTrackInfo, and onError records text for only two codes.
 */
package net.mivorio.dev260045.app408352;

final class Radio78988StreamInfoCallback implements StreamInfoTask2.ResultCallback {
	final Radio78988 this$0;
	final AudioItem val$ai;

	Radio78988StreamInfoCallback(Radio78988 activity, AudioItem ai) {
		this.this$0 = activity;
		this.val$ai = ai;
	}

	@Override
	public final void onError(String html, int code) {
		// Only result codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are
		// ignored.
		if (code == -3 || code == -1) {
			this$0.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo2) {
		// The item given at construction is passed back, so the result is matched to the item it
		// was requested for.
		this$0.showTrackInfo(val$ai, trackInfo2);
	}
}
