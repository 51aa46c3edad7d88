package net.mivorio.dev260045.app408352;

/**
 * Shows dialog 2 for an item with no track info: title and description come from the item, and the
 * other fields are blank.
 */
final class NoTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearRand();
        // Unlike TrackInfoReceiver, resetRand runs here before startRand.
        radio.resetRand();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.startRand();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio78934 radio;
    final AudioItem item;

    NoTrackInfoRunnable(Radio78934 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
