/*
 * Turns a tag lookup result for one AudioItem into the Radio78970 track info fields and opens
 * dialog 2. The title and description always come from the item, and artist, album and year come
 * from the TrackInfo when present. The shoutcast field is always blank, loadTask is cleared at the
 * start and pendingTrackItem at the end.
 */
package net.mivorio.dev260045.app408352;

final class Radio78970TagInfoListener implements TrackInfoListener {
    final Radio78970 radio;
    final AudioItem item;

    Radio78970TagInfoListener(Radio78970 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.loadTask = null;
        radio.trackInfoTitle = item.title;
        // With no track info, the fields are blanked rather than left holding values from an
        // earlier track.
        if(trackInfo != null) {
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
        radio.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog sees the flag.
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }
}
