/*
 * Links one AudioItem to a StreamInfoTask2 lookup for Radio78978. Success passes the item and the
 * TrackInfo2 to fetchTrackInfo, and the error path can only change lastBadHtml.
 */
package net.mivorio.dev260045.app408352;

/**
 * Result callback that keeps the track it was created for.
 */
final class Radio78978StreamInfoCallback implements StreamInfoTask2.ResultCallback {
   final Radio78978 this$0;
   /**
    * The track captured at construction, which is passed along with every successful result.
    */
   final AudioItem val$track;

   Radio78978StreamInfoCallback(Radio78978 radio, AudioItem track) {
      this.this$0 = radio;
      this.val$track = track;
   }

   @Override
   public final void onError(String response, int errorCode) {
	   // Only error codes -3 and -1 keep the response in lastBadHtml; other failures are ignored.
	   if (errorCode == -3 || errorCode == -1) {
           this.this$0.lastBadHtml = response;
	   }
   }

   @Override
   public final void onResult(TrackInfo2 info) {
      // On success, passes the captured track and the info to fetchTrackInfo.
      this.this$0.fetchTrackInfo(this.val$track, info);
   }
}
