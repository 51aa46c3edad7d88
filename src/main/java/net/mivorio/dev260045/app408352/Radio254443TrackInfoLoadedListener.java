/*
 * Listener that finishes a track info lookup for one AudioItem on Radio254443. It removes dialog 3
 * and drops pendingTask and pendingTrackItem. It takes title and description from the item and
 * artist, album and year from the result, and empties the shoutcast field. It then marks the info
 * as showing, resets the scroll to zero and opens dialog 2.
 */
package net.mivorio.dev260045.app408352;

/**
 * Fills the activity's track info fields for an item and shows the track info dialog once loading
 * ends.
 */
final class Radio254443TrackInfoLoadedListener implements TrackInfoListener {
    final Radio254443 radio;
    final AudioItem item;

    Radio254443TrackInfoLoadedListener(Radio254443 radio254443, AudioItem audioItem) {
        this.radio = radio254443;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null info blanks artist, album and year, so values from a previously shown track do
        // not carry over.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Cleared on every call, because this listener never reads a shoutcast value from the
        // result.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoScrollY = 0;
        this.radio.showDialog(2);
    }
}
