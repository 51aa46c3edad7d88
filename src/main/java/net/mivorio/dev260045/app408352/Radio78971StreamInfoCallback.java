/*
 * Binds one AudioItem to a StreamInfoTask2 lookup for Radio78971. A TrackInfo2 result goes to
 * showTrackInfo with that item, and failures can only touch lastBadUrl.
 */
package net.mivorio.dev260045.app408352;

// Callback for track info results
final class Radio78971StreamInfoCallback implements StreamInfoTask2.ResultCallback
{
    final Radio78971 radio;
    final AudioItem item;

    Radio78971StreamInfoCallback(Radio78971 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onResult(TrackInfo2 trackInfo2)
    {
        radio.showTrackInfo(item, trackInfo2);
    }

    @Override
    public void onError(String url, int error)
    {
        // Only error codes -3 and -1 record the URL as lastBadUrl; other codes are ignored.
        if (error == -3 || error == -1)
        {
            radio.lastBadUrl = url;
        }
    }
}
