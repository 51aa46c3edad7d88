/*
 * StreamInfoTask2 callback for one Radio78933 activity and AudioItem. Results go to showTrackInfo
 * with the item, and errors at most overwrite lastBadHtml.
 */
package net.mivorio.dev260045.app408352;

final class Radio78933StreamInfoCallback implements StreamInfoTask2.ResultCallback {
		final Radio78933 radio;
		final AudioItem item;

		Radio78933StreamInfoCallback(Radio78933 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onError(String s, int i) {
			// Only status codes -3 and -1 record the URL. All other codes are ignored.
			if (i == -3 || i == -1)  {
				radio.lastBadHtml = s;
			}
		}

		@Override
		public final void onResult(TrackInfo2 trackinfo2) {
			radio.showTrackInfo(item, trackinfo2);
		}
	}
