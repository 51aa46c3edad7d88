/*
 * Fills the radio's track-info fields for an item that has no looked-up details: the title and
 * description come from the item, the other fields are blanked, and scrolling resets before dialog
 * 2 is shown.
 */
package net.mivorio.dev260045.app408352;

final class NoTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // This starts the newly shown info at its top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio78934 radio;
    final AudioItem item;

    NoTrackInfoRunnable(Radio78934 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
