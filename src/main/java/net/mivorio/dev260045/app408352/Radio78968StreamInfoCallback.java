/*
 * Carries one AudioItem through a StreamInfoTask2 lookup for Radio78968, so a result is always
 * shown against the item captured at construction.
 */
package net.mivorio.dev260045.app408352;

/**
 * onError records the URL as lastBadUrl only for status codes -1 and -3 and ignores any other
 * code. onResult passes the item and info to showTrackInfo.
 */
final class Radio78968StreamInfoCallback implements StreamInfoTask2.ResultCallback
{

    final Radio78968 radio;
    final AudioItem item;

    Radio78968StreamInfoCallback(Radio78968 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int statusCode)
    {
        switch (statusCode)
        {
            // -1 and -3 share one branch, and the switch simply ends after the assignment. Any
            // other code matches no case, so lastBadUrl is left unchanged.
            case -1:
            case -3:
                radio.lastBadUrl = url;

        }
    }

    @Override
    public final void onResult(TrackInfo2 info)
    {
        radio.showTrackInfo(item, info);
    }
}
