/*
 * Passes a stream-info result for its captured item to Radio78946.showTrackInfo, and on error
 * stores the HTML only for two codes.
 */
package net.mivorio.dev260045.app408352;

/**
 * Stream info callback for one item. Only error codes -3 and -1 keep the returned HTML on the
 * activity.
 */
final class Radio78946StreamInfoCallback implements StreamInfoTask2.ResultCallback {

    final Radio78946 radio;
    final AudioItem item;

    Radio78946StreamInfoCallback(Radio78946 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String badHtml, final int xError) {
        // For example, an xError of 0 or -2 leaves lastBadHtml as it was.
        if(xError == -3 || xError == -1) {
            radio.lastBadHtml = badHtml;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        radio.showTrackInfo(item, trackInfo2);
    }

} /* End of class Radio78946StreamInfoCallback */
