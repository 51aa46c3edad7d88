/*
 * Carries one AudioItem through a StreamInfoTask2 lookup for Radio78970. Success is reported to
 * loadTrackInfo, and the error string is stored in lastBadHtml only for codes -1 and -3.
 */
package net.mivorio.dev260045.app408352;

final class Radio78970StreamInfoCallback implements StreamInfoTask2.ResultCallback {
    final Radio78970 radio;
    final AudioItem item;

    Radio78970StreamInfoCallback(Radio78970 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Forwards the stream info to the radio together with the item this callback was created for.
     */
    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        radio.loadTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only status codes -1 and -3 keep the url as bad; other errors are ignored here.
        if(statusCode == -1 || statusCode == -3) {
            radio.lastBadHtml = url;
        }
    }
}
