/*
 * Passes a stream-info result for its captured item to Radio78958.showTrackInfo, and may keep the
 * HTML of a failed lookup on the activity.
 */
package net.mivorio.dev260045.app408352;

final class Radio78958StreamInfoCallback
implements StreamInfoTask2.ResultCallback {

	final Radio78958 owner;
	final AudioItem item;

	Radio78958StreamInfoCallback(Radio78958 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		// The item from construction is sent with the result.
		this.owner.showTrackInfo(this.item, result);
    }

	@Override
    public final void onError(String strHtml, int err) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other errors are
        // dropped.
        if ((err == -3) || (err == -1)) {
			this.owner.lastBadHtml = strHtml;
        }
    }
}
