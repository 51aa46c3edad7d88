/*
 * Listener that ends a track info lookup on the Radio254441 activity. It removes dialog 3, clears
 * trackInfoTask and pendingTrackItem, copies the result and the item's title and description into
 * the trackInfo fields, resets the scroll position and shows dialog 2. The shoutcast field is
 * cleared on every call, whatever the result.
 */
package net.mivorio.dev260045.app408352;

final class Radio254441TagInfoListener implements TrackInfoListener {

    Radio254441TagInfoListener(net.mivorio.dev260045.app408352.Radio254441 radio, net.mivorio.dev260045.app408352.AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    final public void onTrackInfo(net.mivorio.dev260045.app408352.TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.radio.removeDialog(3);
        // Both references are dropped before the fields are filled, so the activity no longer
        // points at the finished lookup or its item.
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog. Artist, album and year become empty strings rather
        // than null; title and description always come from the item.
        if (info == null) {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        } else {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Set before showDialog, after the fields are filled.
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoScrollY = 0;
        this.radio.showDialog(2);
    }

    final net.mivorio.dev260045.app408352.AudioItem item;

    final net.mivorio.dev260045.app408352.Radio254441 radio;
}
