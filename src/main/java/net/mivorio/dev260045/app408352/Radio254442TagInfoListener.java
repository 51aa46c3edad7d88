/*
 * Listener called when a track info lookup for one item finishes on Radio254442. It removes dialog
 * 3, clears pendingTask and pendingItem, and writes title, artist, album, year, an empty shoutcast
 * and the description. It then sets showingTrackInfo, resets trackInfoScrollY to zero and finally
 * shows dialog 2.
 */
package net.mivorio.dev260045.app408352;

/**
 * Fills the owner's track-info fields for one item and shows the dialog.
 */
final class Radio254442TagInfoListener implements TrackInfoListener
{
    final Radio254442 owner;
    final AudioItem item;
    
    Radio254442TagInfoListener(Radio254442 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        // Cleared before the fields are written, so the owner keeps no reference to the finished
        // lookup or its item.
        owner.pendingTask = null;
        owner.pendingItem = null;
        // The title and description always come from the item, whether or not a lookup result
        // arrived.
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            // A null result leaves empty strings, never nulls, in the owner's fields.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        // The dialog is shown only after every field and the saved state are updated.
        owner.showDialog(2);
    }
}
