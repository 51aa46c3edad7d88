package net.mivorio.dev260045.app408352;

/**
 * Callback class for when the StreamInfoTask2 class completes.
 */
final class StreamInfoResultCallback implements StreamInfoTask2.ResultCallback
{
    final Radio248041 outer;
    final AudioItem item;

    StreamInfoResultCallback(Radio248041 outer_, AudioItem item_)
    {
        outer = outer_;
        item = item_;
    }

    /**
     * Uses the item fixed at construction, not one looked up when the result arrives.
     */
    @Override
    public final void onResult(TrackInfo2 trackInfo2)
    {
        outer.showTrackInfo(item, trackInfo2);
    }

    /**
     * Other error codes are ignored and leave lastFailedUrl unchanged.
     */
    @Override
    public final void onError(String url, int error)
    {
        // only these error codes remember the failed url
        if (error == -3 ||
                error == -1)
            outer.lastFailedUrl = url;
    }
}
