/*
 * Links a StreamInfoTask2 request to one Radio78989 item. A result goes to showTrackInfo with that
 * item, and matching error data goes to lastHtml.
 */
package net.mivorio.dev260045.app408352;

final class Radio78989StreamInfoCallback implements StreamInfoTask2.ResultCallback {
    final Radio78989 this$0;
    final AudioItem item;

    Radio78989StreamInfoCallback(Radio78989 radio, AudioItem item) {
        this$0 = radio;
        this.item = item;
    }

    @Override
    public final void onError(String data, int code) {
        // Only codes -3 and -1 keep the returned data. Other codes are ignored.
        if ((code == -3) || (code == -1))
            this$0.lastHtml = data;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        // The item from construction is passed along so showTrackInfo receives the item the
        // request was made for.
        this$0.showTrackInfo(item, info);
    }
}
