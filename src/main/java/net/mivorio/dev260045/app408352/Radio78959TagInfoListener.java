/*
 * Copies a tag lookup result for one item into Radio78959's track-info fields and then opens
 * dialog 2 to show them.
 */
package net.mivorio.dev260045.app408352;

final class Radio78959TagInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Radio78959 radio;

    Radio78959TagInfoListener(Radio78959 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the results.
        this.radio.removeDialog(3);
        // trackInfoTask is cleared at once, while pendingItem stays set until just before
        // showDialog(2).
        this.radio.trackInfoTask = null;
        // update info display dialog with the info we got
        this.radio.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year, so values from an earlier track are not
        // shown.
        if (info != null) {
            // The three values are copied as given, even if they are null.
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Only the title and description come from the item here; this field is always cleared.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The scroll resets to 0 so the text starts at the top, and the flag is set before the
        // dialog opens.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingItem = null;
        this.radio.showDialog(2);
    }
}
