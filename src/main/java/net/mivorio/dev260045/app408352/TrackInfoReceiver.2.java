/*
 * Receives the result of a track-info lookup for one AudioItem. It copies the title and
 * description from the item and the artist, album and year from the result into Radio78983, then
 * refreshes the views and shows dialog 2.
 */
package net.mivorio.dev260045.app408352;

final class TrackInfoReceiver implements TrackInfoListener {
    final Radio78983 radio;
    final AudioItem item;

    TrackInfoReceiver(Radio78983 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the artist, album and year left blank instead
        // of showing stale values.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        // The progress indicator is hidden only after the fields and views have been updated, just
        // before the dialog opens.
        radio.hideTrackInfoProgress();
        radio.showDialog(2);
    }
}
