/*
 * StreamInfoTask2 callback bound to one Radio78999 item. Status messages with code -3 or -1 go to
 * streamErrorMessage, and a result goes to the activity together with the item through
 * access$3100.
 */
package net.mivorio.dev260045.app408352;

final class Radio78999StreamInfoCallback implements StreamInfoTask2.ResultCallback {
    final Radio78999 outer;
    final AudioItem val$item;

    Radio78999StreamInfoCallback(Radio78999 radio78999, AudioItem audioItem) {
        this.outer = radio78999;
        this.val$item = audioItem;
    }

    @Override // net.mivorio.dev260045.app408352.StreamInfoTask2.ResultCallback
    public final void onStatus(String str, int i) {
        // Only codes -3 and -1 keep their message. Other codes leave streamErrorMessage unchanged.
        if (i == -3 || i == -1) {
            // A later matching code replaces the message stored by an earlier one.
            this.outer.streamErrorMessage = str;
        }
    }

    @Override // net.mivorio.dev260045.app408352.StreamInfoTask2.ResultCallback
    public final void onResult(TrackInfo2 trackInfo2) {
        // Passes the result on together with the item this request was made for.
        Radio78999.access$3100(this.outer, this.val$item, trackInfo2);
    }
}
