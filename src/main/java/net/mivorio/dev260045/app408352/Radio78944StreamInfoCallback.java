/*
 * Delivers a stream-info lookup outcome for one captured item to Radio78944: success goes to the
 * activity with that item, and some failures record their text.
 */
package net.mivorio.dev260045.app408352;

final class Radio78944StreamInfoCallback
    implements StreamInfoTask2.ResultCallback
{
    final Radio78944 radio;
    final AudioItem item;

    @Override
    public final void onFailure(String result, int reason)
    {
        // Only reasons -3 and -1 keep the failure text as lastBadHtml. Any other reason leaves it
        // unchanged.
        if (reason == -3 || reason == -1)
        {
            radio.lastBadHtml = result;
        }
    }

    @Override
    public final void onSuccess(TrackInfo2 info2)
    {
        // The item given at construction is passed along with the result.
        Radio78944.access$3100(radio, item, info2);
    }

    Radio78944StreamInfoCallback(Radio78944 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
