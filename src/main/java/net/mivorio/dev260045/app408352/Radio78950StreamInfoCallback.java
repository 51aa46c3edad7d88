/*
 * Passes a stream-info result for its captured item to Radio78950.showTrackInfo, and may record
 * the url of a failed lookup in lastUrl.
 */
package net.mivorio.dev260045.app408352;

// from class:
//     Radio78950
final class Radio78950StreamInfoCallback implements StreamInfoTask2.ResultCallback {
  final Radio78950 radio;
  final AudioItem item;

  Radio78950StreamInfoCallback(Radio78950 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String url, int state) {
    // Only states -3 and -1 record the URL. All other states are ignored.
    if (state != -3 && state != -1) return;
    radio.lastUrl = url;
  }

  @Override
  public final void onResult(TrackInfo2 info) {
    // info is passed on without a check, together with the item from construction.
    radio.showTrackInfo(item, info);
  }
}
