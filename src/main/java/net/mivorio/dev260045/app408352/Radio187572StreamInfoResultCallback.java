/*
 * StreamInfoTask2 callback for Radio187572. onResult forwards the TrackInfo2 with the bound item
 * to loadTrackInfo. onError records the url in lastBadHtml for codes -3 and -1.
 */
package net.mivorio.dev260045.app408352;

/**
 * Holds the item the request was made for, so arriving track info is applied to that item.
 */
final class Radio187572StreamInfoResultCallback
        implements StreamInfoTask2.ResultCallback {
    final Radio187572 radio;
    final AudioItem item;

    Radio187572StreamInfoResultCallback(Radio187572 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int iconResId) {
        // only the codes -3 and -1 keep the url
        switch (iconResId) {
            case -3:
            case -1:
                // Any other code leaves the previously kept url unchanged.
                radio.lastBadHtml = url;
                break;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        radio.loadTrackInfo(item, trackInfo);
    }
}
