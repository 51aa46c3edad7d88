/*
 * ResultCallback from StreamInfoTask2, bound to one Radio254442 owner and one AudioItem. A result
 * is handed to the owner's fetchTrackInfo along with the item. Errors change nothing but
 * lastBadHtml, and only for two result codes.
 */
package net.mivorio.dev260045.app408352;

import net.mivorio.dev260045.app408352.StreamInfoTask2.ResultCallback;

/**
 * Passes stream results for one item back to its owner.
 */
final class Radio254442StreamInfoCallback implements ResultCallback
{
    final Radio254442 owner;
    final AudioItem item;
    
    Radio254442StreamInfoCallback(Radio254442 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onError(String html, int resultCode)
    {
        // Only result codes -3 and -1 keep the HTML on the owner; all others are dropped.
        if (resultCode != -3 && resultCode != -1)
            return;
        else
            owner.lastBadHtml = html;
    }
    
    @Override
    public final void onResult(TrackInfo2 trackInfo)
    {
        owner.fetchTrackInfo(item, trackInfo);
    }
}
