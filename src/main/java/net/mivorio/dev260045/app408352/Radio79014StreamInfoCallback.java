/*
 * Receives StreamInfoTask2 or TagInfoTask results for one item and hands each result to
 * Radio79014.showTrackInfo.
 */
package net.mivorio.dev260045.app408352;

final class Radio79014StreamInfoCallback
    implements StreamInfoTask2.ResultCallback
{
    final Radio79014 radio;
    final AudioItem item;

    /**
     * Only codes -3 and -1 keep the text in radio.lastBadHtml. Every other code is ignored.
     */
    public final void onError(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        case -3: 
        case -1: 
            // From StreamInfoTask2, s is the requested stream URL, and onResult still follows with
            // TrackInfo2.empty().
            radio.lastBadHtml = s;
            break;
        }
    }

    public final void onResult(TrackInfo2 trackinfo2)
    {
        radio.showTrackInfo(item, trackinfo2);
    }

    Radio79014StreamInfoCallback(Radio79014 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
