/*
 * Ends a Radio78968 track info request without lookup data. It removes dialog 3, drops
 * metadataTask and trackInfoItem, fills the fields from the AudioItem and opens dialog 2.
 */
package net.mivorio.dev260045.app408352;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Artist, album, year and
 * shoutcast are set to empty strings.
 */
final class Radio78968BlankTrackInfoRunnable implements Runnable
{

    final Radio78968 radio;
    final AudioItem item;

    Radio78968BlankTrackInfoRunnable(Radio78968 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Both request references are set to null before any field is written.
        // Radio78968TagInfoListener clears trackInfoItem only at the end.
        radio.metadataTask = null;
        radio.trackInfoItem = null;

        radio.trackInfoTitle2 = item.title;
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
