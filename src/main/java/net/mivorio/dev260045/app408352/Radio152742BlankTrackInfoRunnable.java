/*
 * Closes dialog 3, drops the owner's trackInfoTask and pendingTrack, then opens dialog 2 for the
 * item. Artist, album, year and shoutcast are blank and trackInfoScrollY is 0.
 */
package net.mivorio.dev260045.app408352;

	// Shows the track info dialog with only the item's title and description
    final class Radio152742BlankTrackInfoRunnable implements Runnable {
        /**
         * Holds the owner and the item whose title and description are shown.
         */
        Radio152742BlankTrackInfoRunnable(Radio152742 radio, final AudioItem audioItem) {
            owner = radio;
            item = audioItem;
        }

        final Radio152742 owner;
        final AudioItem item;

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.pendingTrack = null;
            owner.trackInfoTitle = item.title;
            // Cleared so values from an earlier item are not shown.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // trackInfoScrollY is set to 0 for each item rather than carried over from the item
            // shown before.
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
