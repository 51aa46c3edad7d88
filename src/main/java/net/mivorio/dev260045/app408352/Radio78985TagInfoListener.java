/*
 * Handles a TrackInfoListener result for one audio item in Radio78985. It removes dialog 3, clears
 * trackInfoTask and pendingTrackItem, and copies title and description from the item and artist,
 * album and year from the result. It then resets the scroll position and shows dialog 2, ending in
 * the same field state as the blank-info runnable except that artist, album and year may be
 * filled.
 */
package net.mivorio.dev260045.app408352;

final class Radio78985TagInfoListener
    implements TrackInfoListener
{

    final Radio78985 radio;
    final AudioItem item;

    Radio78985TagInfoListener(Radio78985 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and the progress hidden before the fields are filled.
        radio.removeDialog(3);
        // Clearing the task and pending item marks the lookup as done before the dialog opens.
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // A null result clears artist, album and year to empty strings; the title and description
        // always come from the item.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast is blanked whatever the result holds.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // showingTrackInfo is set and the state reset only after the views are refreshed; dialog 2
        // is shown last.
        radio.showingTrackInfo = true;
        radio.trackInfoScrollY = 0;
        radio.showDialog(2);
    }
}
