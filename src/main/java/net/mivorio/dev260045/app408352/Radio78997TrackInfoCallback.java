/*
 * Passes a stream-info result for one AudioItem to the radio's showTrackInfo, and for error codes
 * -3 and -1 keeps the returned html in its lastBadHtml field.
 */
package net.mivorio.dev260045.app408352;

final class Radio78997TrackInfoCallback implements StreamInfoTask2.ResultCallback {

		final AudioItem item;
		final Radio78997 radio;


		Radio78997TrackInfoCallback(Radio78997 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}


		@Override
		public final void onError(final String html, int errorCode) {
			// remember the html only for these two error codes
			switch(errorCode) {
				// Other error codes leave lastBadHtml unchanged.
				case -3:
				case -1:
					radio.lastBadHtml = html;
					break;
			}
		}


		@Override
		public final void onResult(final TrackInfo2 info) {
			radio.showTrackInfo(item, info);
		}

	}
