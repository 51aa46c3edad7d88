/*
 * Applies a tag lookup result for one AudioItem to Radio78971 and opens dialog 2. The title and
 * description come from the item, and artist, album and year come from the TrackInfo or are set to
 * empty strings. The shoutcast field is always empty.
 */
package net.mivorio.dev260045.app408352;

final class Radio78971TagInfoListener implements TrackInfoListener
{
    final Radio78971 radio;
    final AudioItem item;

    Radio78971TagInfoListener(Radio78971 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new info.
        radio.removeDialog(3);

        // State is cleared first and then refilled. A null result leaves artist, album and year
        // empty rather than holding earlier values.
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        // trackInfoItem is cleared only after every field is written, immediately before
        // showDialog(2).
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
