package net.mivorio.dev260045.app408352;

final class Radio78969$17 implements Runnable {

    final Radio78969 radio;
    final AudioItem item;

    Radio78969$17 (Radio78969 activity, AudioItem audioitem)
    {
        super();
        radio = activity;
        item = audioitem;
    }

    /**
     * Shows the item's own title and description with every other field blank. Unlike
     * Radio78969$16, access$5500 runs before the fields are set.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio78969.access$5300(radio);
        Radio78969.access$5500(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio78969.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
