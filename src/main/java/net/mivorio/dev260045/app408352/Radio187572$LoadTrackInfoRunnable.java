package net.mivorio.dev260045.app408352;

final class Radio187572$LoadTrackInfoRunnable
        implements Runnable {
    final Radio187572 radio;
    final AudioItem item;

    Radio187572$LoadTrackInfoRunnable(Radio187572 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopShoutcastConnection();
        // Unlike the listener, this restarts the connection before setting fields and shows no
        // track metadata.
        radio.startShoutcastConnection();
        radio.trackInfoTitle = item.title;
        // Every field is reset, so nothing from an earlier track remains in the dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateShoutcast();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
