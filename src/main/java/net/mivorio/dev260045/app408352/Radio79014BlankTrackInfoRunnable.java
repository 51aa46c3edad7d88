/*
 * Runnable holding a Radio79014 screen and one item; when run it opens the track info dialog for
 * that item with artist, album, year and shoutcast left empty.
 */
package net.mivorio.dev260045.app408352;

final class Radio79014BlankTrackInfoRunnable
    implements Runnable
{
    final Radio79014 radio;
    final AudioItem item;

    /**
     * Same dialog flow as loaded track info, but only the item's title and description are filled
     * in.
     */
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        // Both the task and the pending item are cleared here, before the dialog is shown.
        radio.trackInfoItem = null;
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

    Radio79014BlankTrackInfoRunnable(Radio79014 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
