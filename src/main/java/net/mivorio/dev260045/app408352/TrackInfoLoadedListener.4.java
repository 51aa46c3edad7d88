package net.mivorio.dev260045.app408352;

final class TrackInfoLoadedListener implements TrackInfoListener {
  TrackInfoLoadedListener(Radio78941 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    owner.removeDialog(3);
    Radio78941.access$5300(owner);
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
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio78941.access$5000(owner);
    // The flag is set before dialog 2 is shown.
    owner.showingTrackInfo = true;
    Radio78941.access$5500(owner);
    owner.showDialog(2);
  }

  final Radio78941 owner;
  final AudioItem item;
}
