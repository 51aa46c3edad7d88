/*
 * ResultCallback from StreamInfoTask2 for one Radio78932 activity and one AudioItem. onResult
 * hands the TrackInfo2 and the item to showTrackInfo. onError may store the given string in
 * lastBadHtml and changes nothing else.
 */
package net.mivorio.dev260045.app408352;

/**
 * Bound to one AudioItem, whose fetched result is passed to showTrackInfo.
 */
final class Radio78932StreamInfoCallback implements StreamInfoTask2.ResultCallback {
    final Radio78932 activity;
    final AudioItem item;

    Radio78932StreamInfoCallback(Radio78932 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only the URLs for codes -3 and -1 are kept
        if (code != -3 && code != -1) {
            return;
        }
        // Overwrites any earlier URL, so the activity keeps only the latest one.
        activity.lastBadHtml = url;
    }

    @Override
    public final void onResult(TrackInfo2 track2Info) {
        activity.showTrackInfo(item, track2Info);
    }
}
