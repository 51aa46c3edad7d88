/*
 * Shows Radio78950's track-info dialog for an item with no lookup result, after clearing the
 * pending task and item.
 */
package net.mivorio.dev260045.app408352;

// from class:
//     Radio78950
final class Radio78950BlankTrackInfoRunnable implements Runnable {
  Radio78950BlankTrackInfoRunnable(Radio78950 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  final Radio78950 radio;

  final AudioItem item;

  /**
   * Fallback path: it shows the item's own title and description with every other field blank.
   */
  @Override
  public final void run() {
    radio.removeDialog(3);

    radio.pendingTask = null;

    radio.pendingItem = null;

    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;

    // The scroll resets so the dialog starts at the top, and the flag is set before dialog 2 is
    // shown.
    radio.trackInfoScrollY = 0;

    radio.showingTrackInfo = true;

    radio.showDialog(2);
  }
}
