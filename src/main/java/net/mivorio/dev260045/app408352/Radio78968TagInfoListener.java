/*
 * Handles a tag lookup result for one AudioItem on Radio78968. It removes dialog 3 and clears
 * metadataTask, then writes the title, artist, album, year, shoutcast, description and scroll
 * fields. Finally it sets showingTrackInfo and opens dialog 2.
 */
package net.mivorio.dev260045.app408352;

/**
 * Fills the track info fields from the item. Artist, album and year come from info, and a null
 * info blanks them so nothing from an earlier track remains.
 */
final class Radio78968TagInfoListener implements TrackInfoListener
{

    final Radio78968 radio;
    final AudioItem item;

    Radio78968TagInfoListener(Radio78968 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        radio.metadataTask = null;

        radio.trackInfoTitle2 = item.title;

        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // The shoutcast field is blank on this path whether or not info arrived.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;


        radio.showingTrackInfo = true;
        // trackInfoItem is cleared after the fields are written, while
        // Radio78968BlankTrackInfoRunnable clears it first. On either path it is null before
        // showDialog(2).
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
