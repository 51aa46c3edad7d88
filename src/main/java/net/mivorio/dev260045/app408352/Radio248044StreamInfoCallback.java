/*
 * StreamInfoTask2 callback bound to one AudioItem. onResult passes the TrackInfo2 and that item to
 * Radio248044.showTrackInfo, and onError may store its text argument on the owner.
 */
package net.mivorio.dev260045.app408352;

final class Radio248044StreamInfoCallback
    implements StreamInfoTask2.ResultCallback
{

    final Radio248044 radio;
    final AudioItem item;

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml; all other codes are ignored.
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
            radio.lastBadHtml = s;
            return;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo)
    {
        radio.showTrackInfo(item, trackinfo);
    }

    Radio248044StreamInfoCallback(Radio248044 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
