/*
 * Copies a tag lookup result for one item into Radio78950's track-info fields, then opens dialog 2
 * to show them.
 */
package net.mivorio.dev260045.app408352;

// from class:
//     Radio78950
final class Radio78950TagInfoListener implements TrackInfoListener {
  final Radio78950 radio;
  final AudioItem item;

  Radio78950TagInfoListener(Radio78950 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before dialog 2 is shown with the new details.
    radio.removeDialog(3);

    // pendingTask is cleared now, and pendingItem only just before showDialog(2), after every
    // field is filled.
    radio.pendingTask = null;

    radio.trackInfoTitle = item.title;

    // With no track info, the artist, album and year are blanked rather than left from an earlier
    // item.
    if (info != null) {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }

    // The Shoutcast field is always cleared. The title and description always come from the item.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;

    // The scroll resets to 0 so the new details start at the top.
    radio.trackInfoScrollY = 0;

    // The flag is set before dialog 2 is shown.
    radio.showingTrackInfo = true;

    radio.pendingItem = null;

    radio.showDialog(2);
  }
}
