package net.mivorio.dev260045.app408352;

/**
 * Shows dialog 2 with only the item's title and description. Every other field is set to empty so
 * earlier values are not kept.
 */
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
        Radio78994.access$5300(radio);
        Radio78994.access$5500(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio78994.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
