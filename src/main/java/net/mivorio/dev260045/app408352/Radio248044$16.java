package net.mivorio.dev260045.app408352;

final class Radio248044$16
    implements Listener
{

    final Radio248044 radio;
    final AudioItem item;

    @Override
    public final void handleInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null trackinfo blanks artist, album and
        // year, while title and description always come from the item.
        radio.removeDialog(3);
        Radio248044.access$5300(radio);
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
        Radio248044.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio248044.access$5500(radio);
        radio.showDialog(2);
    }

    Radio248044$16(Radio248044 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
