package net.mivorio.dev260045.app408352;

final class Radio187571StreamInfoCallback implements StreamInfoTask2.ResultCallback {

	private final Radio187571 owner;
	private final AudioItem item;

	Radio187571StreamInfoCallback(Radio187571 anOwner, AudioItem anItem) {
		owner = anOwner;
		item = anItem;
	}

	@Override
	public final void onFailure(String html, int whichFailure) {
		switch (whichFailure) {
		// Only these two failure codes keep the returned HTML. Other codes are ignored.
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}

	@Override
	public final void onSuccess(TrackInfo2 result) {
		owner.trackInfoSucceeded(item, result);
	}

}
