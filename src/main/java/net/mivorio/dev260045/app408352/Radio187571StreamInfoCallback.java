/*
 * Ties a StreamInfoTask2 lookup to one AudioItem. Results go to showTrackInfo with that item, and
 * failure codes -3 and -1 store the URL in lastBadHtml.
 */
package net.mivorio.dev260045.app408352;

final class Radio187571StreamInfoCallback implements StreamInfoTask2.ResultCallback {

	private final Radio187571 owner;
	private final AudioItem item;

	Radio187571StreamInfoCallback(Radio187571 anOwner, AudioItem anItem) {
		owner = anOwner;
		item = anItem;
	}

	@Override
	public final void onError(String url, int whichFailure) {
		switch (whichFailure) {
		// Only these two failure codes keep the URL. Other codes are ignored.
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;
		}
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		owner.showTrackInfo(item, result);
	}

}
