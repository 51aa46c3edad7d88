/*
 * Listener that turns a TrackInfo result for one item into Radio78993's track info fields. It
 * removes dialog 3, clears currentTask and gettingTrackInfo, and copies title and description from
 * the item and artist, album and year from the result. It then resets scroll and calls
 * showDialog(2).
 */
package net.mivorio.dev260045.app408352;

/**
 * Shows the track info for item. A null trackInfo still shows the dialog, with artist, album and
 * year blank.
 */
final class Radio78993TagInfoListener implements TrackInfoListener {
    final Radio78993 owner;
    final AudioItem item;

    Radio78993TagInfoListener(Radio78993 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        // Clearing currentTask and gettingTrackInfo marks the request as handled before the dialog
        // opens.
        owner.currentTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // Empty strings rather than null, so setTrackInfoText always gets text.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared here, whether or not trackInfo is present.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        // Scroll resets to 0 so the new text starts at the top.
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
