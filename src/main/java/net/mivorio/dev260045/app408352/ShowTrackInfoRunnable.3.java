package net.mivorio.dev260045.app408352;

/**
 * Shows the info dialog for an item with only its title and description. Artist, album and year
 * stay empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
    ShowTrackInfoRunnable(Radio78984 radio78984, AudioItem audioItem) {
        radio = radio78984;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfoDialog();
        radio.saveTrackInfoState();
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

    final Radio78984 radio;
    final AudioItem item;
}
