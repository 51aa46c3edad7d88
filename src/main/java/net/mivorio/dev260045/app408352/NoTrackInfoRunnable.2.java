/*
 * Fills the track-info fields of Radio78983 from the AudioItem's title and description alone,
 * blanks the artist, album, year and Shoutcast fields, and refreshes the views before showing
 * dialog 2.
 */
package net.mivorio.dev260045.app408352;

final class NoTrackInfoRunnable implements Runnable {
    final Radio78983 radio;
    final AudioItem item;

    NoTrackInfoRunnable(Radio78983 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.hideTrackInfoProgress();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
