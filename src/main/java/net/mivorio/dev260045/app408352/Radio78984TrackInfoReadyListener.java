/*
 * Receives the lookup result for one audio item and copies it into Radio78984's track info fields,
 * then swaps dialog 3 for dialog 2. Title and description always come from the item; artist, album
 * and year come from the result. Clearing infoTask and pendingItem marks the request as finished.
 */
package net.mivorio.dev260045.app408352;

final class Radio78984TrackInfoReadyListener implements TrackInfoListener {
    Radio78984TrackInfoReadyListener(Radio78984 radio78984, AudioItem audioItem) {
        radio = radio78984;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and dialog 2 is shown only after all fields are filled, so it opens
        // with this item's data.
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is emptied on both paths, so no value from an earlier item carries
        // over.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }

    final Radio78984 radio;
    /**
     * Item fixed at construction; its title and description are used whatever the result holds.
     */
    final AudioItem item;
}
