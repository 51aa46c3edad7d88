/*
 * Runnable that opens the track info dialog for one item without any looked-up data. It removes
 * dialog 3, marks the lookup as finished by clearing trackInfoTask and pendingTrackItem, fills the
 * fields from the item alone and shows dialog 2.
 */
package net.mivorio.dev260045.app408352;

final class Radio78985BlankTrackInfoRunnable
    implements Runnable
{

    final Radio78985 radio;
    final AudioItem item;

    Radio78985BlankTrackInfoRunnable(Radio78985 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Unlike the track-info callback, the state is reset before the fields are filled.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoScrollY = 0;
        radio.trackInfoTitle = item.title;
        // Only the item's title and description are shown; every other field is cleared.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        // Shoutcast is blanked too, the same as in the listener that handles a real result.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
