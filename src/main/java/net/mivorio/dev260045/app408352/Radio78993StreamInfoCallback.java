/*
 * Callback bound to one Radio78993 item. onResult forwards the item and result to
 * owner.showTrackInfo, and onError stores html for only two values of endPos.
 */
package net.mivorio.dev260045.app408352;

/**
 * Passes StreamInfoTask2 results for item back to owner.
 */
final class Radio78993StreamInfoCallback implements StreamInfoTask2.ResultCallback {
    final Radio78993 owner;
    final AudioItem item;

    Radio78993StreamInfoCallback(Radio78993 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String html, int endPos) {
        // Only endPos -1 and -3 keep the html in owner.lastBadHtml; other values are ignored.
        switch (endPos) {
            case -1:
            case -3:
                owner.lastBadHtml = html;
                // A later matching error overwrites the html stored by an earlier one.
                break;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }
}
