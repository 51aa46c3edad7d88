/*
 * Fills the Radio78944 track-info fields from a tag lookup result for one item and then opens
 * dialog 2 to display them.
 */
package net.mivorio.dev260045.app408352;

final class Radio78944TagInfoListener
    implements TrackInfoListener
{
    final Radio78944 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo1 trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
        // year so no earlier track's values remain, and the Shoutcast field is always cleared.
        radio.removeDialog(3);
        Radio78944.access$5300(radio);
        // The title always comes from the item, not from trackInfo, so both branches set it the
        // same way.
        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio78944.access$5000(radio);
        // The flag is raised after the fields are filled and before showDialog(2), so the dialog
        // never opens while it is still false.
        radio.showingTrackInfo = true;
        Radio78944.access$5500(radio);
        radio.showDialog(2);
    }

    Radio78944TagInfoListener(Radio78944 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
