/*
 * TrackInfoListener for one AudioItem on Radio152742. When a result arrives, it clears
 * trackInfoTask and pendingTrack. It copies the item's title and description plus the result's
 * artist, album and year into the owner, resets trackInfoScrollY and opens dialog 2.
 */
package net.mivorio.dev260045.app408352;

    // Shows the track info dialog once track info is available
    final class Radio152742TagInfoListener implements net.mivorio.dev260045.app408352.TrackInfoListener {
        /**
         * Holds the owner and the item whose info is shown.
         */
        Radio152742TagInfoListener(Radio152742 radio, final AudioItem audioItem) {
            owner = radio;
            item = audioItem;
        }

        final Radio152742 owner;
        final AudioItem item;

        @Override
        public final void onTrackInfo(final net.mivorio.dev260045.app408352.TrackInfo trackInfo) {
            // Dialog 3 is removed and the spinner stopped before dialog 2 is shown.
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.pendingTrack = null;
            owner.trackInfoTitle = item.title;
            // A null result still shows the item's title and description, with the other fields
            // blank.
            if (trackInfo != null) {
            	// Fields of a non-null result are copied as they are, so a null artist, album or
            	// year stays null.
            	owner.trackInfoArtist = trackInfo.artist;
            	owner.trackInfoAlbum = trackInfo.album;
            	owner.trackInfoYear = trackInfo.year;
            }
            else {
            	owner.trackInfoArtist = "";
            	owner.trackInfoAlbum = "";
            	owner.trackInfoYear = "";
            }
            // This field is cleared on both paths; this listener never fills it.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
