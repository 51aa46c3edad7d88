/*
 * Receives a tag lookup result for one item, copies it into the Radio78948 track-info fields and
 * then opens dialog 2.
 */
package net.mivorio.dev260045.app408352;

/**
 * A null trackInfo still shows dialog 2, with artist, album and year blank. Title and description
 * always come from the item.
 */
final class Radio78948TrackInfoLoadedListener implements TrackInfoListener
{
    final Radio78948 radio;
    final AudioItem item;

    Radio78948TrackInfoLoadedListener(Radio78948 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        // The task reference is cleared first; gettingTrackInfoItem stays set until just before
        // the dialog is shown.
        radio.trackInfoTask = null;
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
        // The Shoutcast field is always set empty on this path, whatever trackInfo holds.
        radio.trackInfoShoutcast   = "";
        radio.trackInfoDescription = item.description;
        // The scroll resets to 0 so the new text starts at the top.
        radio.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true when the dialog is created.
        radio.showingTrackInfo = true;
        radio.gettingTrackInfoItem = null;
        radio.showDialog(2);
    }
}
