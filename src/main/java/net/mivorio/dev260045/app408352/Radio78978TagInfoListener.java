/*
 * Handles a tag lookup result for one AudioItem on Radio78978. trackInfoTask is cleared right
 * after dialog 3 is removed, and the fields are written from the track and the optional info.
 * pendingTrackItem is cleared last, before dialog 2 opens. Radio78978BlankTrackInfoRunnable writes
 * the same fields but clears pendingTrackItem before them.
 */
package net.mivorio.dev260045.app408352;

/**
 * Fills the track-info fields from the captured track and the looked-up info, then shows dialog 2
 * after removing dialog 3.
 */
final class Radio78978TagInfoListener implements TrackInfoListener {
   final Radio78978 this$0;
   final AudioItem val$track;

   Radio78978TagInfoListener(Radio78978 radio, AudioItem track) {
      this.this$0 = radio;
      this.val$track = track;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.trackInfoTitle = this.val$track.title;
      // A null info leaves artist, album and year as empty strings rather than null.
      if (info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // The Shoutcast field is always cleared, and the description comes from the track, not from
      // info.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$track.description;
      // The scroll offset goes back to 0 for each track shown.
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.pendingTrackItem = null;
      this.this$0.showDialog(2);
   }
}
