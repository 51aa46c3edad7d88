/*
 * Runnable that marks the Radio78993 lookup finished by clearing currentTask and gettingTrackInfo,
 * then swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev260045.app408352;

/**
 * Fills the same fields as Radio78993TagInfoListener without any track info: only the title and description
 * come from item, and the rest are blank.
 */
final class Radio78993BlankTrackInfoRunnable implements Runnable {
    final Radio78993 owner;
    final AudioItem item;

    Radio78993BlankTrackInfoRunnable(Radio78993 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.gettingTrackInfo = null;
        // The scroll position is reset before the fields change, so the dialog opens at the top.
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
