/*
 * Delivers a stream-info lookup outcome for one captured item to Radio78956: a result goes to
 * showTrackInfoTask, and some failures keep their text.
 */
package net.mivorio.dev260045.app408352;

final class Radio78956StreamInfoCallback implements StreamInfoTask2.ResultCallback {
    final Radio78956 activity;
    final AudioItem item;

    Radio78956StreamInfoCallback(Radio78956 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onError(String s, int extraKey) {
        // Only the keys -3 and -1 store the result in lastBad6Html. Any other key leaves it unchanged.
        switch (extraKey) {
            case -3:
            case -1:
                break;
            default:
                return;
        }

        // This line is reached only through the -3 and -1 cases; for example, a key of 5 returns
        // early.
        this.activity.lastBad6Html = s;
    }

    @Override
    public void onResult(TrackInfo2 trackInfo) {
        this.activity.showTrackInfoTask(this.item, trackInfo);
    }
}
