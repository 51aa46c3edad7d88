/*
 * Runnable that ends a lookup on Radio254442 without result data. It removes dialog 3, clears
 * pendingTask and pendingItem, and sets the scroll position to zero. It then writes the item's
 * title and description with the other four fields empty, sets showingTrackInfo and shows dialog
 * 2.
 */
package net.mivorio.dev260045.app408352;

/**
 * Shows the item's title and description with empty lookup fields, as when no track info is found.
 */
final class Radio254442BlankTrackInfoRunnable
    implements Runnable
{

    final Radio254442 owner;
    final AudioItem item;

    Radio254442BlankTrackInfoRunnable(Radio254442 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        // Here the state is saved before the fields are set, unlike in the listener.
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
