/*
 * Runnable for Radio78941 that removes dialog 3 and clears currentTask and pendingTrackItem. It
 * writes the item's title and description with the other four fields empty, then resets
 * trackInfoScrollY and sets showingTrackInfo before showDialog(2).
 */
package net.mivorio.dev260045.app408352;

/**
 * Shows the same dialog as TrackInfoLoadedListener with no fetched details. Only the title and
 * description come from the item.
 */
final class Radio78941ShowTrackInfoTask implements Runnable {
  Radio78941ShowTrackInfoTask(Radio78941 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.currentTask = null;
    owner.pendingTrackItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  final Radio78941 owner;
  final AudioItem item;
}
