/*
 * Shows the track-info dialog for an item without any lookup data, filling the Radio78944 display
 * fields from the item alone and then opening dialog 2.
 */
package net.mivorio.dev260045.app408352;

final class Radio78944BlankTrackInfoRunnable
    implements Runnable
{
    final Radio78944 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // This matches the null-info case in Radio78944TagInfoListener: only the item's title and description
        // are shown, and every other field is blanked.
        radio.removeDialog(3);
        Radio78944.access$5300(radio);
        Radio78944.access$5500(radio);
        // All fields are assigned before showDialog(2), so the dialog reads this item's values
        // rather than those of a previous track.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio78944.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio78944BlankTrackInfoRunnable(Radio78944 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
