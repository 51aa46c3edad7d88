/*
 * Listener that, for one Radio78994 item, writes the item's title and description and the result's
 * artist, album and year into the activity. It resets scroll to 0 and clears metadataTask and
 * pendingTrackItem, then shows dialog 2 in place of dialog 3.
 */
package net.mivorio.dev260045.app408352;

final class Radio78994TrackInfoLoadListener implements TrackInfoListener {
    final Radio78994 radio;
    final AudioItem item;

    Radio78994TrackInfoLoadListener(Radio78994 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is always removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.trackInfoTitle = item.title;
        // A null info still opens dialog 2, with empty strings for artist, album and year instead
        // of null.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Cleared on every load so the value from an earlier track does not remain.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // pendingTrackItem is cleared just before showDialog(2), after all fields are set.
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }
}
