/*
 * Receives one StreamInfoTask2 outcome for an item: results go to owner.loadTrackInfo, and only
 * error codes -3 and -1 keep the returned HTML in owner.lastBadHtml.
 */
package net.mivorio.dev260045.app408352;

final class Radio78940_ResultCallback implements StreamInfoTask2.ResultCallback {
    Radio78940_ResultCallback(Radio78940 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onError(String html, int code) {
        if (code != -3 && code != -1) {
            return;
        }
        owner.lastBadHtml = html;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        owner.loadTrackInfo(item, trackinfo2);
    }

    final Radio78940 owner;
    final AudioItem item;
}
