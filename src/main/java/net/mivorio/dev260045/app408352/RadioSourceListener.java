/*
 * A callback for one item's StreamInfoTask2 lookup. A result is handed to the activity's
 * showTrackInfo, while an error only stores the returned html in lastHtml.
 */
package net.mivorio.dev260045.app408352;

final class RadioSourceListener implements StreamInfoTask2.ResultCallback {
    final Radio78979 activity;
    final AudioItem item;

    RadioSourceListener(final Radio78979 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(final String html, final int code) {
        skip: {
            switch (code) {
                // Only codes -3 and -1 reach the lastHtml assignment; every other code leaves it
                // unchanged.
                case -3:
                case -1: {
                    break;
                }
                case -2:
                case 0:
                default: {
                    break skip;
                }
            }
            this.activity.lastHtml = html;
        }
    }
}
