/*
 * Listener that finishes a track info lookup for one AudioItem on Radio78936. It removes dialog 3
 * and calls access$5300. It fills title and URL from the item and artist, album and details from
 * the result, then calls access$5000 and sets showingTrackInfo. access$5500 comes only after that,
 * just before showDialog(2).
 */
package net.mivorio.dev260045.app408352;

final class Radio78936TagInfoListener implements TrackInfoListener {
    final Radio78936 radio;
    final AudioItem item;

    Radio78936TagInfoListener(final Radio78936 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 opens with the result.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);

        Radio78936.access$5300(radio);

        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoDetails = trackInfo.details;
        } else {
            // A null result stores empty strings, not null, in these three fields.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoDetails = "";
        }
        // Always cleared; this listener has no source for a comment.
        radio.trackInfoComment = "";
        radio.trackInfoUrl = item.url;
        Radio78936.access$5000(radio);

        radio.showingTrackInfo = true;

        Radio78936.access$5500(radio);
        radio.showDialog(2);
    }
}
