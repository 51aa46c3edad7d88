/*
 * Pairs one AudioItem with a StreamInfoTask2 lookup for Radio78984. onResult passes the item and
 * the result to showTrackInfo, and onError saves the string only for codes -3 and -1.
 */
package net.mivorio.dev260045.app408352;

/**
 * Sends one item's StreamInfoTask2 result to the radio screen. Errors only record the response
 * body.
 */
final class Radio78984StreamInfoResultCallback implements StreamInfoTask2.ResultCallback {
    Radio78984StreamInfoResultCallback(Radio78984 radio78984, AudioItem audioItem) {
        radio = radio78984;
        item = audioItem;
    }

    @Override
    public final void onError(String html, int code) {
        // Only these two result codes keep the response for later inspection
        if (code == -3 || code == -1) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    /**
     * Set once in the constructor and used by both callbacks.
     */
    final Radio78984 radio;
    final AudioItem item;
}
