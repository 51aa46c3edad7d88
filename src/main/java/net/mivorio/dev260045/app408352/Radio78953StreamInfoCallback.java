/*
 * Routes a stream-info lookup outcome for one captured item to Radio78953: a result goes to
 * showTrackInfo, and a failure may keep the html.
 */
package net.mivorio.dev260045.app408352;

final class Radio78953StreamInfoCallback implements StreamInfoTask2.ResultCallback {
	final Radio78953 radio;
	final AudioItem item;

	Radio78953StreamInfoCallback(Radio78953 radio0, AudioItem item1) {
		radio = radio0;
		item = item1;
	}

	@Override
	public final void onError(String html, int errorCode) 
	{
		switch (errorCode) {
		// Only error codes -3 and -1 keep the returned html on radio.lastBadHtml. All other codes
		// are ignored.
		case -3:
		// -1 is the last label, so no break is needed.
		case -1:
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}
}
