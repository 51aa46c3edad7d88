/*
 * StreamInfoTask2 callback bound to one Radio78994 item. onResult passes that item and the result
 * to showTrackInfo; onError stores its string in lastBadHtml for two codes.
 */
package net.mivorio.dev260045.app408352;

final class Radio78994TrackInfoResultCallback implements StreamInfoTask2.ResultCallback {
    final Radio78994 radio;
    final AudioItem item;

    Radio78994TrackInfoResultCallback(Radio78994 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int error) {
        // Only error codes -1 and -3 record the URL in lastBadHtml. Every other code is ignored.
        if (error == -1 || error == -3) {
            radio.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        // The result, null or not, goes straight to showTrackInfo, since this class does no check.
        radio.showTrackInfo(item, info);
    }
}
