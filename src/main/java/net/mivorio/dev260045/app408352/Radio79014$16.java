package net.mivorio.dev260045.app408352;

final class Radio79014$16
    implements TrackInfoListener
{
    final Radio79014 radio;
    final AudioItem item;

    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. Fields are set before
        // refreshTrackInfoViews so the views pick up the new values.
        radio.removeDialog(3);
        Radio79014.resetTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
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
        // Cleared on both paths so no value from an earlier item remains.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio79014.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio79014.prepareTrackInfo(radio);
        radio.showDialog(2);
    }

    Radio79014$16(Radio79014 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
