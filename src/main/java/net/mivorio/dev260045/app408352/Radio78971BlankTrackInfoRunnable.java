/*
 * Opens dialog 2 for a Radio78971 item without lookup data, after removing dialog 3 and clearing
 * infoTask and trackInfoItem.
 */
package net.mivorio.dev260045.app408352;

final class Radio78971BlankTrackInfoRunnable implements Runnable
{
    final Radio78971 radio;
    final AudioItem item;

    Radio78971BlankTrackInfoRunnable(Radio78971 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run()
    {
        // Dialog 3 is removed first. Only title and description come from the item; the other
        // fields are blank.
        radio.removeDialog(3);
        radio.infoTask = null;
        // trackInfoItem is set to null before the fields are written. Radio78971TagInfoListener
        // sets it to null only after them, just before showDialog(2).
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}
