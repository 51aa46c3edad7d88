/*
 * Ends a Radio248044 info request without track data. It closes dialog 3, clears pendingTask and
 * pendingItem, resets trackInfoScrollY and opens dialog 2 showing only the item's title and
 * description.
 */
package net.mivorio.dev260045.app408352;

final class Radio248044BlankTrackInfoRunnable
    implements Runnable
{

    final Radio248044 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same as the info handler but with no track data, so artist, album and year are always
        // blank.
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackInfoScrollY = 0;
        // item must be non-null, since its fields are read without a check.
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio248044BlankTrackInfoRunnable(Radio248044 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
