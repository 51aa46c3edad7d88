/*
 * Callback for StreamInfoTask2 that passes a successful TrackInfo2 to the activity's showTrackInfo
 * and keeps the url from some errors in lastTrackInfoHtml.
 */
package net.mivorio.dev260045.app408352;

final class TrackInfoResultCallback implements
        StreamInfoTask2.ResultCallback {
    final Radio215561 activity;
    final AudioItem audioItem;

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        activity.showTrackInfo(audioItem, trackinfo2);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the url; every other code returns without changing the
        // activity.
        switch (code) {
            case -3:
                break;
            default:
                return;
            case -1:
                break;
        }
        // The url replaces any earlier value, and a null url is stored as null.
        activity.lastTrackInfoHtml = url;
    }

    TrackInfoResultCallback(Radio215561 radio215561, AudioItem audioitem) {
        activity = radio215561;
        audioItem = audioitem;
    }
}
