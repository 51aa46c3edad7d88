/*
 * Receives stream info for one audio item: a result goes to the activity's showTrackInfo with that
 * item, while error codes -3 and -1 store the source as the activity's last bad source.
 */
package net.mivorio.dev260045.app408352;

//Callback for stream information
final class StreamInfoResultCallback implements StreamInfoTask2.ResultCallback {

	final Radio_MainMenu activity;
	final AudioItem audioItem;

	StreamInfoResultCallback(Radio_MainMenu radiofx, AudioItem audioItem) {
		activity = radiofx;
		this.audioItem = audioItem;
	}

	@Override
	public final void onError(String source, int errorOrWarningCode) {
		switch (errorOrWarningCode) {
		case -3:
		case -1:
			// Cache the address as 'bad'...
			activity.lastBadSource = source;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		activity.showTrackInfo(audioItem, trackInfo);
	}
}
