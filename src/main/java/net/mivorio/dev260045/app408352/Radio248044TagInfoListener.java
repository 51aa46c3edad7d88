/*
 * Receives a track info lookup result for one AudioItem and copies it into the Radio248044
 * activity's info fields, then shows dialog 2. The listener keeps the activity and the item it was
 * built with. onTrackInfo also resets trackInfoScrollY to zero, so the dialog opens at the top.
 */
package net.mivorio.dev260045.app408352;

final class Radio248044TagInfoListener
    implements TrackInfoListener
{

    final Radio248044 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null trackinfo blanks artist, album and
        // year, while title and description always come from the item.
        radio.removeDialog(3);
        // Cleared before any field is written, so the activity no longer holds the finished lookup
        // or its item.
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.infoTitle = item.title;
        if (trackinfo != null)
        {
            radio.infoArtist = trackinfo.artist;
            radio.infoAlbum = trackinfo.album;
            radio.infoYear = trackinfo.year;
        } else
        {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.trackInfoScrollY = 0;
        radio.showDialog(2);
    }

    Radio248044TagInfoListener(Radio248044 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
