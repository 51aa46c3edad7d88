/*
 * Delivers a stream-info lookup outcome for one captured item to Radio78960: a result goes to
 * showTrackInfo, and some failures keep their text in lastBadHtml.
 */
package net.mivorio.dev260045.app408352;

final class Radio78960StreamInfoCallback implements StreamInfoTask2.ResultCallback
{
	@Override
	public final void onError(String url, int code) {
		switch (code) {
			// Only codes -3 and -1 record the url as bad on the activity. Other codes are
			// ignored.
			case -3:
			case -1:
				radio.lastBadHtml = url;
				break;
		}
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo2) {
        // The result is paired with the item captured when this callback was created.
        radio.showTrackInfo(item, trackInfo2);
	}

	Radio78960StreamInfoCallback(Radio78960 this$0, AudioItem audioitem)
    {
		radio = this$0;
		item = audioitem;
    }

	private final Radio78960 radio;
	private final AudioItem item;
}
