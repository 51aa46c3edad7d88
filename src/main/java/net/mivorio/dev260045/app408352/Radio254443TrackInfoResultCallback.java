/*
 * Callback bound to one Radio254443 activity and one AudioItem. onResult forwards the TrackInfo2
 * with the item to showTrackInfo. onError stores the returned page only for two status codes, and
 * for any other code returns without changing anything.
 */
package net.mivorio.dev260045.app408352;

/**
 * Receives the results of StreamInfoTask2 for a single audio item and passes them to the activity.
 */
final class Radio254443TrackInfoResultCallback implements StreamInfoTask2.ResultCallback {
    final Radio254443 radio;
    final AudioItem item;

    Radio254443TrackInfoResultCallback(Radio254443 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String strHtml, int nStatusCode) {
        // Keep the page returned with a failure status
        switch (nStatusCode) {
            // Status codes -3 and -1 keep the returned page in lastBadHtml. All other codes are
            // ignored.
            case -3:
                this.radio.lastBadHtml = strHtml;
                return;
            case -1:
                this.radio.lastBadHtml = strHtml;
                return;
            // Reaching this branch leaves lastBadHtml with its earlier value.
            default:
        }
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        this.radio.showTrackInfo(this.item, info);
    }
}
