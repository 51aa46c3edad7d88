/*
 * Runnable that shows dialog 2 for one AudioItem on Radio254441 without lookup data. It removes
 * dialog 3, drops trackInfoTask and pendingTrackItem, and resets the scroll position. It takes
 * title and description from the item, sets the other four fields to empty strings, and marks the
 * info as showing before it opens the dialog.
 */
package net.mivorio.dev260045.app408352;

final class Radio254441BlankTrackInfoRunnable implements Runnable {

    Radio254441BlankTrackInfoRunnable(net.mivorio.dev260045.app408352.Radio254441 radio, net.mivorio.dev260045.app408352.AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    final public void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoScrollY = 0;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

    final net.mivorio.dev260045.app408352.AudioItem item;

    final net.mivorio.dev260045.app408352.Radio254441 radio;
}
