/*
 * A listener that turns a finished track-info lookup into the track-info dialog. It removes dialog
 * 3 and clears the running task and the pending item. It copies artist, album and year from the
 * result, or blanks them when the result is null, then opens dialog 2 with the item's title and
 * description.
 */
package net.mivorio.dev260045.app408352;

final class RadioTrackInfoCallback implements TrackInfoListener {
    final Radio78979 activity;
    final AudioItem item;

    RadioTrackInfoCallback(final Radio78979 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            final Radio78979 radio = this.activity;
            final String str = "";
            this.activity.trackInfoArtist = (radio.trackInfoAlbum = (this.activity.trackInfoYear = str));
        }
        // The shoutcast field is cleared whether or not a result arrived.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
