/*
 * Callback for a StreamInfoTask2 lookup made for one Radio78969 AudioItem. A successful result
 * goes to showTrackInfo with that item, and the error path can only change lastBad7Html.
 */
package net.mivorio.dev260045.app408352;

final class Radio78969StreamInfoCallback implements StreamInfoTask2.ResultCallback {

    final Radio78969 radio;
    final AudioItem item;

    Radio78969StreamInfoCallback (Radio78969 activity, AudioItem audioitem)
    {
        super();
        radio = activity;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record s as lastBad7Html. Other codes are ignored.
        if(i == -3 || i == -1)
        {
            radio.lastBad7Html = s;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        // The result is paired with the item this callback was created for.
        radio.showTrackInfo(item, trackinfo2);
    }
}
