/*
 * Routes the outcome of a stream-info lookup for one audio item back to its Radio78941 activity: a
 * result is shown for the item captured at construction, and some errors keep their text on the
 * activity in lastHtml.
 */
package net.mivorio.dev260045.app408352;

/**
 * Keeps the item given at construction, so the result goes to the item that was asked about.
 */
final class Radio78941TrackInfoResultCallback implements StreamInfoTask2.ResultCallback {
  Radio78941TrackInfoResultCallback(Radio78941 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String string, int tries) {
    // Only these two tries values store the text; all others are ignored.
    if (tries == -3 || tries == -1) {
      owner.lastHtml = string;
    }
  }

  @Override
  public final void onResult(TrackInfo2 trackInfo2) {
    owner.showTrackInfo(item, trackInfo2);
  }

  final Radio78941 owner;
  final AudioItem item;
}
