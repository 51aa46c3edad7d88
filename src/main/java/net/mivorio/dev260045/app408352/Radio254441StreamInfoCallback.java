/*
 * StreamInfoTask2 callback tied to one Radio254441 activity and one AudioItem. A result goes with
 * the item to the activity's showTrackInfo. An error can at most store its URL in lastFailedUrl.
 * Neither path touches dialogs or the info fields directly.
 */
package net.mivorio.dev260045.app408352;

final class Radio254441StreamInfoCallback implements StreamInfoTask2.ResultCallback {

    Radio254441StreamInfoCallback(net.mivorio.dev260045.app408352.Radio254441 radio, net.mivorio.dev260045.app408352.AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    final public void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the URL on the activity; every other error code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.radio.lastFailedUrl = url;
        }
    }

    @Override
    final public void onResult(net.mivorio.dev260045.app408352.TrackInfo2 info) {
        // The item is passed along with the result.
        this.radio.showTrackInfo(this.item, info);
    }

    final net.mivorio.dev260045.app408352.AudioItem item;

    final net.mivorio.dev260045.app408352.Radio254441 radio;
}
