/*
 * StreamInfoTask2 callback bound to one Radio78990 item at construction. onResult forwards that
 * item with the result to showTrackInfo, and onError may store the error body in lastBadHtml.
 */
package net.mivorio.dev260045.app408352;

/**
 * Passes the result of a track info lookup for one item back to the activity.
 */
final class Radio78990TrackInfoResultCallback implements StreamInfoTask2.ResultCallback {

    private final Radio78990 activity;
    private final AudioItem item;

    Radio78990TrackInfoResultCallback(Radio78990 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String body, int errorCode) {
        // Only the bodies of the -3 and -1 error codes are kept
        if (errorCode == -3 || errorCode == -1) {
        // Any other error code leaves lastBadHtml unchanged.
        activity.lastBadHtml = body;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        // The result is forwarded as received, with no null check in this class.
        activity.showTrackInfo(item, trackInfo);
    }

}
