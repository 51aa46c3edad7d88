/*
 * Fills the Radio78969 track info fields from an AudioItem with no lookup result and opens dialog
 * 2. It writes the same field set as Radio78969TagInfoListener does on its null-info branch.
 */
package net.mivorio.dev260045.app408352;

final class Radio78969BlankTrackInfoRunnable implements Runnable {

    final Radio78969 radio;
    final AudioItem item;

    Radio78969BlankTrackInfoRunnable (Radio78969 activity, AudioItem audioitem)
    {
        super();
        radio = activity;
        item = audioitem;
    }

    /**
     * Shows the item's own title and description with every other field blank. Unlike
     * Radio78969TagInfoListener, the pending item is cleared before the fields are set.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // infoTask is dropped together with pendingItem, so both are null on every path that opens
        // dialog 2.
        radio.infoTask = null;
        radio.pendingItem = null;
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
