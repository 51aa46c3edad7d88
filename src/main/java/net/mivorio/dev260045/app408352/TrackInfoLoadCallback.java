/*
 * Passes one item's track-info lookup result to the radio's showTrackInfo. On error, only codes -3
 * and -1 store the returned html in lastBad7Html, and all other codes are ignored.
 */
package net.mivorio.dev260045.app408352;

final class TrackInfoLoadCallback implements StreamInfoTask2.ResultCallback {
    final Radio78934 radio;
    final AudioItem item;

    TrackInfoLoadCallback(Radio78934 radio, AudioItem item){
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int i)
    {
        switch (i) {
            case -3:
            case -1:
                radio.lastBad7Html = html;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        radio.showTrackInfo(item, trackinfo2);
    }
}
