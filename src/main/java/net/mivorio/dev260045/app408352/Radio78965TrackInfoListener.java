/*
 * Handles the track info arriving for one item: it removes dialog 3, clears the owner's pending
 * task, fills the owner's track-info fields from the item and the result, resets the scroll to 0,
 * then clears the pending item and shows dialog 2.
 */
package net.mivorio.dev260045.app408352;

final class Radio78965TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Radio78965 owner;

    Radio78965TrackInfoListener(Radio78965 radio78965, AudioItem item) {
        this.owner = radio78965;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year to empty strings, not null; the shoutcast
        // field is blank in both cases.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(2);
    }
}
