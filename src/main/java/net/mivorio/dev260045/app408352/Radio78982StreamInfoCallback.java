/*
 * Result callback for one AudioItem's StreamInfoTask2 lookup in Radio78982. Success goes to
 * fetchTrackInfo with that item, and the error path can only set lastBadUrl.
 */
package net.mivorio.dev260045.app408352;

final class Radio78982StreamInfoCallback implements StreamInfoTask2.ResultCallback {
	final Radio78982 radio;
	final AudioItem item;

	Radio78982StreamInfoCallback(Radio78982 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onError(String url, int statusCode) {
		// Remember the URL only for these error codes
		switch (statusCode) {
		// Only codes -3 and -1 record the URL; other codes are ignored.
		case -3:
		case -1:
			radio.lastBadUrl = url;
			break;
		}
	}

	@Override
	public void onResult(TrackInfo2 result) {
		radio.fetchTrackInfo(item, result);
	}

}
