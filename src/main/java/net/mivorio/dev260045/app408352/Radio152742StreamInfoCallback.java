/*
 * Result callback for a StreamInfoTask2 lookup on one item of Radio152742. A result goes to
 * showTrackInfo together with that item. An error with code -3 or -1 records the url in
 * lastBadHtml.
 */
package net.mivorio.dev260045.app408352;

    // Receives the result of a track info lookup
    final class Radio152742StreamInfoCallback implements net.mivorio.dev260045.app408352.StreamInfoTask2.ResultCallback {
        /**
         * Holds the owner and the item the lookup was started for.
         */
        Radio152742StreamInfoCallback(Radio152742 radio, final AudioItem audioItem) {
            owner = radio;
            item = audioItem;
        }

        final Radio152742 owner;
        final AudioItem item;

        /**
         * Only error codes -3 and -1 store the url on the owner. All other codes are ignored.
         */
        @Override
        public final void onError(final String url, final int errorCode) {
            if (errorCode != -3 && errorCode != -1)
            	return;
            // For example, onError(url, -1) stores url, while onError(url, -2) returns early and
            // keeps the earlier value.
            owner.lastBadHtml = url;
        }

        @Override
        public final void onResult(net.mivorio.dev260045.app408352.TrackInfo2 trackInfo) {
            // Passes the item along so the owner can match the result to its request.
            owner.showTrackInfo(item, trackInfo);
        }
    }
