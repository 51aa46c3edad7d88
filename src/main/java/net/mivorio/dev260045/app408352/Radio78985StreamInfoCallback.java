/*
 * Callback for a StreamInfoTask2 request tied to one audio item. Results go to
 * Radio78985.showTrackInfo along with that item, and error text is kept in lastBadHtml.
 */
package net.mivorio.dev260045.app408352;

final class Radio78985StreamInfoCallback implements StreamInfoTask2.ResultCallback {
    final Radio78985 radio;
    final AudioItem item;
    
    Radio78985StreamInfoCallback(Radio78985 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml; every other code is ignored.
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            // A later -3 or -1 error overwrites the text stored by an earlier one.
            radio.lastBadHtml = s;
            break;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        // Hands the item and result to showTrackInfo unchanged.
        radio.showTrackInfo(item, trackinfo2);
    }
}
