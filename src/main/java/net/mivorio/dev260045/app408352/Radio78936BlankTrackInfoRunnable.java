/*
 * Runnable for Radio78936 that opens dialog 2 for one AudioItem without lookup data. It removes
 * dialog 3 and calls access$5300 and access$5500. It then writes the item's title and URL with the
 * other fields blank, calls access$5000 and sets showingTrackInfo before showing the dialog.
 */
package net.mivorio.dev260045.app408352;

final class Radio78936BlankTrackInfoRunnable implements Runnable {
    final Radio78936 radio;
    final AudioItem item;

    Radio78936BlankTrackInfoRunnable(final Radio78936 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and URL and every other field empty.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);

        Radio78936.access$5300(radio);
        // Unlike the TrackInfoListener path, this runs before the fields are filled in.
        Radio78936.access$5500(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoDetails = "";
        radio.trackInfoComment = "";
        radio.trackInfoUrl = item.url;
        Radio78936.access$5000(radio);

        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}
