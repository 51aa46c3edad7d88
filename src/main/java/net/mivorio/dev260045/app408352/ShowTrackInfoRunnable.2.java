package net.mivorio.dev260045.app408352;

/**
 * Shows dialog 2 as TrackInfoLoadedListener does for a null result: only the item's title and
 * description, everything else empty.
 */
final class ShowTrackInfoRunnable implements Runnable
{
    final Radio78948 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio78948 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio78948.access$5300(radio);
        Radio78948.access$5500(radio);
        radio.trackInfoTitle       = item.title;
        radio.trackInfoArtist      = "";
        radio.trackInfoAlbum       = "";
        radio.trackInfoYear        = "";
        radio.trackInfoShoutcast   = "";
        radio.trackInfoDescription = item.description;
        Radio78948.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
