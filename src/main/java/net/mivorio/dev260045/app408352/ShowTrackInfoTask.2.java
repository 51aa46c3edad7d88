package net.mivorio.dev260045.app408352;

/**
 * Shows the same dialog as TrackInfoLoadedListener with no fetched details. Only the title and
 * description come from the item.
 */
final class ShowTrackInfoTask implements Runnable {
  ShowTrackInfoTask(Radio78941 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Radio78941.access$5300(owner);
    Radio78941.access$5500(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio78941.access$5000(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  final Radio78941 owner;
  final AudioItem item;
}
