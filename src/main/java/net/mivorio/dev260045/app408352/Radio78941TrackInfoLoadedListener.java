/*
 * Listener that finishes a track info lookup for one item on Radio78941. It removes dialog 3,
 * clears currentTask, and fills the fields from the item and the result. It then resets the
 * scroll, sets showingTrackInfo and clears pendingTrackItem just before showDialog(2).
 */
package net.mivorio.dev260045.app408352;

final class Radio78941TrackInfoLoadedListener implements TrackInfoListener {
  Radio78941TrackInfoLoadedListener(Radio78941 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    owner.removeDialog(3);
    owner.currentTask = null;
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else {
      // Empty strings stop the values of a previous track from showing when no info arrived.
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Emptied on every call, because the result is never read for this field.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    // The flag is set before dialog 2 is shown.
    owner.showingTrackInfo = true;
    owner.pendingTrackItem = null;
    owner.showDialog(2);
  }

  final Radio78941 owner;
  final AudioItem item;
}
