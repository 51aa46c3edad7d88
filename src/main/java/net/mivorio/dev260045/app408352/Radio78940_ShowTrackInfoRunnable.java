/*
 * Removes dialog 3, clears the metadata task and pending item, fills the owner's track fields from
 * the item's title and description alone (artist, album, year and shoutcast blank), resets
 * scrolling and shows dialog 2.
 */
package net.mivorio.dev260045.app408352;

final class Radio78940_ShowTrackInfoRunnable implements Runnable {
    final Radio78940 owner;
    final AudioItem item;

    Radio78940_ShowTrackInfoRunnable(Radio78940 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }


   @Override
   public final void run() {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
