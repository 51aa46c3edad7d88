/*
 * Closes dialog 3, clears the pending metadata task and item, fills the track-info fields from the
 * item's title and description with the other fields blank, then shows dialog 2.
 */
package net.mivorio.dev260045.app408352;

final class TrackInfoFallbackTask implements Runnable {
    final Radio78994 radio;
    final AudioItem item;

    TrackInfoFallbackTask(Radio78994 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
