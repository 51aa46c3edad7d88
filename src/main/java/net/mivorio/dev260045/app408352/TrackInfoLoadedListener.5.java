package net.mivorio.dev260045.app408352;

/**
 * A null trackInfo still shows dialog 2, with artist, album and year blank. Title and description
 * always come from the item.
 */
final class TrackInfoLoadedListener implements TrackInfoListener
{
    final Radio78948 radio;
    final AudioItem item;

    TrackInfoLoadedListener(Radio78948 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio78948.access$5300(radio);
        // Copy the data obtained into UI-accessible members of this activity.
        radio.trackInfoTitle       = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist      = trackInfo.artist;
            radio.trackInfoAlbum       = trackInfo.album;
            radio.trackInfoYear        = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast   = "";
        radio.trackInfoDescription = item.description;
        Radio78948.access$5000(radio);
        // Set before showDialog(2), so the flag is already true when the dialog is created.
        radio.showingTrackInfo = true;
        Radio78948.access$5500(radio);
        radio.showDialog(2);
    }
}
