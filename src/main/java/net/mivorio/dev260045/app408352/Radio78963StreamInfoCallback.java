/*
 * Binds one AudioItem to a stream info lookup for Radio78963. A TrackInfo2 result is passed with
 * that item to showTrackInfo, and the error path can only change lastBadUrl.
 */
package net.mivorio.dev260045.app408352;

final class Radio78963StreamInfoCallback implements StreamInfoTask2.ResultCallback {
		final Radio78963 outer;
		final AudioItem item;

	Radio78963StreamInfoCallback(Radio78963 o, AudioItem i) {
		outer=o;
		item=i;
	}

		public final void onError(String result, int errorType) {
			// Only error types -3 and -1 record the result string as the last bad URL; other error
			// types are ignored.
			if (errorType == -3 || errorType == -1) {
				// Remember the URL that failed
				final String badUrl = result;
				outer.lastBadUrl = badUrl;
			}
		}

		public final void onResult(final TrackInfo2 track) {
			outer.showTrackInfo(item, track);
		}
	}
