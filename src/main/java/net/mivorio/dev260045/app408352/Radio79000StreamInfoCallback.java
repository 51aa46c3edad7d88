/*
 * StreamInfoTask2 callback bound to one Radio79000 item; onResult hands the item and result to
 * showTrackInfo.
 */
package net.mivorio.dev260045.app408352;

final class Radio79000StreamInfoCallback implements StreamInfoTask2.ResultCallback {
	
	final Radio79000 radio;
	
	final AudioItem item;

	Radio79000StreamInfoCallback(final Radio79000 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String content, final int resultCode) {
		// Only result codes -3 and -1 keep the returned content in lastBadHtml. Other failure
		// codes are ignored.
		switch (resultCode) {
		case -3:
		case -1:
			// The switch has no default, so any other code reaches no statement and lastBadHtml
			// stays as it was.
			radio.lastBadHtml = content;
		}
	}

	@Override
	public final void onResult(TrackInfo2 result) { radio.showTrackInfo(item, result); }
}
