package net.mivorio.dev260045.app408352;

/**
 * Bound to one AudioItem, whose fetched result is passed to showTrackInfo.
 */
final class Radio78932$15 implements TrackInfo2Fetcher.Listener {
    final Radio78932 activity;
    final AudioItem item;

    Radio78932$15(Radio78932 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only the messages for codes -3 and -1 are kept
        if (code != -3 && code != -1) {
            return;
        }
        // Overwrites any earlier message, so the activity keeps only the latest one.
        activity.trackInfoStatusMessage = message;
    }

    @Override
    public final void onResult(TrackInfo2 track2Info) {
        activity.showTrackInfo(item, track2Info);
    }
}
