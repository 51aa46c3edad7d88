/*
 * A StreamInfo success goes to fetchTrackInfo together with the AudioItem captured at
 * construction, and a failure can only change lastBadHtml.
 */
package net.mivorio.dev260045.app408352;

/**
 * Passes StreamInfoFetcher results for one AudioItem back to the Radio78983 instance.
 */
final class Radio78983StreamInfoCallback implements StreamInfoFetcher.ResultCallback {
    final Radio78983 radio;
    final AudioItem item;

    Radio78983StreamInfoCallback(Radio78983 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep the returned string; all other codes are ignored.
        switch (i) {
            // The default case is written first but still matches only codes other than -3 and -1.
            // It returns without touching any field.
            default:
                return;
            case -3:
                // fall through
            case -1:
                radio.lastBadHtml = str;
                return;
        }
    }

    @Override
    public final void onSuccess(StreamInfo track) {
        radio.fetchTrackInfo(item, track);
    }
}
