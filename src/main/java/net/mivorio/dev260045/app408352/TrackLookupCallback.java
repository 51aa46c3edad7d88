/*
 * Lookup callback tied to one Radio152741 and AudioItem; it keeps the returned HTML only for error
 * codes -3 and -1.
 */
package net.mivorio.dev260045.app408352;

final class TrackLookupCallback implements TrackInfoLookup.ResultCallback {
    final Radio152741 outer;
    final AudioItem item;

    TrackLookupCallback(Radio152741 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override public final void onHtmlLoaded(String html, int error) {
        // Only keep the text for status codes -3 and -1
        if (error == -3 || error == -1) {
            outer.lastHtml = html;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        // Passes the item along with the result, so the found info is matched to this item.
        outer.foundTrackInfo(item, trackInfo);
    }
}
