/*
 * Applies a finished lookup for one AudioItem to Radio248041. It clears currentTask and
 * pendingItem and resets trackInfoScrollY. It copies the item's title and description and the
 * result's artist, album and year, then opens dialog 2.
 */
package net.mivorio.dev260045.app408352;

/**
* Callback class for when track information has been loaded.
*/
final class Radio248041TrackInfoLoadedListener implements TrackInfoListener
{
final Radio248041 outer;
final AudioItem item;

Radio248041TrackInfoLoadedListener(Radio248041 outer_, AudioItem item_)
{
    outer = outer_;
    item = item_;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo)
{
    // 3 is the track info loading dialog
    outer.removeDialog(3);

    outer.currentTask = null;
    outer.pendingItem = null;
    outer.trackInfoScrollY = 0;

    outer.trackInfoTitle = item.title;
    // A null trackInfo still shows the dialog, with artist, album and year empty.
    if (trackInfo != null)
    {
        // A non-null result's fields are copied unchanged, so any that are null stay null.
        outer.trackInfoArtist = trackInfo.artist;
        outer.trackInfoAlbum = trackInfo.album;
        outer.trackInfoYear = trackInfo.year;
    }
    else
    {
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
    }
    // This field is cleared on both paths; this listener never fills it.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.showingTrackInfo = true;

    // 2 is the track info dialog
    outer.showDialog(2);
}

}
