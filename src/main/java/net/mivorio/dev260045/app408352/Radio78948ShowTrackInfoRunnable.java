/*
 * Opens dialog 2 on Radio78948 for an item using only its own title and description, with no
 * lookup result.
 */
package net.mivorio.dev260045.app408352;

/**
 * Shows dialog 2 as Radio78948TrackInfoLoadedListener does for a null result: only the item's
 * title and description, everything else empty.
 */
final class Radio78948ShowTrackInfoRunnable implements Runnable
{
    final Radio78948 radio;
    final AudioItem item;

    Radio78948ShowTrackInfoRunnable(Radio78948 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Both the task and the waiting item are cleared, so no lookup is treated as still in
        // progress afterwards.
        radio.trackInfoTask = null;
        radio.gettingTrackInfoItem = null;
        radio.trackInfoTitle       = item.title;
        radio.trackInfoArtist      = "";
        radio.trackInfoAlbum       = "";
        radio.trackInfoYear        = "";
        radio.trackInfoShoutcast   = "";
        radio.trackInfoDescription = item.description;
        // The scroll resets so the dialog text starts at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
