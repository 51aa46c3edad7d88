package net.mivorio.dev260045.app408352;

final class Radio248044$15
    implements StreamInfoTask2.TrackInfoTaskHandler
{

    final Radio248044 radio;
    final AudioItem item;

    @Override
    public final void errorsToHandle(String s, int i)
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
    public final void infoToHandle(TrackInfo2 trackinfo)
    {
        Radio248044.access$3100(radio, item, trackinfo);
    }

    Radio248044$15(Radio248044 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
