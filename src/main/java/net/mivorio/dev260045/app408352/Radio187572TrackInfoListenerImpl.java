/*
 * Handles a finished track info lookup on Radio187572. It closes dialog 3 and clears trackInfoTask
 * and pendingTrack. It writes the item's title and description and the result's artist, album and
 * year, resets trackInfoScrollY and opens dialog 2.
 */
package net.mivorio.dev260045.app408352;

final class Radio187572TrackInfoListenerImpl
        implements TrackInfoListener {
    final Radio187572 radio;
    final AudioItem item;

    Radio187572TrackInfoListenerImpl(Radio187572 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        // A null result clears the fields, so values from an earlier track are not shown.
        if (trackInfo != null) {
            // A non-null result's fields are copied unchanged, nulls included.
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The text is cleared, so the previous stream's text is not displayed.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.trackInfoScrollY = 0;
        // Every field, showingTrackInfo included, is set before showDialog(2), so the dialog is
        // built or prepared with this item's values.
        radio.showDialog(2);
    }
}
