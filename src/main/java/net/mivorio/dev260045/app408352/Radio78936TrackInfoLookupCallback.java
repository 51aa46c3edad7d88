/*
 * TrackInfoLookup callback bound to one Radio78936 activity and one AudioItem. onLoadResult passes
 * the item and the TrackInfo2 to the activity through access$3100. onResult may store the query
 * string in lastQuery and changes nothing else.
 */
package net.mivorio.dev260045.app408352;

/**
 * Lookup callback tied to one radio activity and one item.
 */
final class Radio78936TrackInfoLookupCallback implements TrackInfoLookup.ResultCallback {
    final Radio78936 radio;
    final AudioItem item;

    Radio78936TrackInfoLookupCallback(final Radio78936 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final String query, final int queryMode) {
        // Only query modes -3 and -1 record the query; other modes leave lastQuery unchanged.
        if (queryMode == -3 || queryMode == -1) {
            radio.lastQuery = query;
        }
    }

    @Override
    public final void onLoadResult(final TrackInfo2 trackInfo2) {
        // Hands item and the loaded info back to radio.
        Radio78936.access$3100(radio, item, trackInfo2);
    }
}
