/*
 * Applies a tag lookup result for one AudioItem to Radio78969. It removes dialog 3, clears
 * infoTask, writes the fields from the item and the optional TrackInfo, and opens dialog 2.
 * Radio78969BlankTrackInfoRunnable writes the same fields, always with the empty values.
 */
package net.mivorio.dev260045.app408352;

final class Radio78969TagInfoListener implements TrackInfoListener {

    final Radio78969 radio;
    final AudioItem item;

    Radio78969TagInfoListener (Radio78969 activity, AudioItem audioitem)
    {
        super();
        radio = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new details.
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            // Blanked so no values from a previous item stay on screen.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always blank here, with or without track info.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // pendingItem is cleared last, just before showDialog(2).
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}
