/*
 * Delivers a stream-info lookup outcome for one captured item to Radio78948: a result goes to
 * fetchTrackInfo, and two error codes keep the HTML.
 */
package net.mivorio.dev260045.app408352;

/**
 * Holds the activity and item it was built for. Error codes other than -3 and -1 leave lastBadHtml
 * unchanged.
 */
final class Radio78948TrackInfoResultCallback implements StreamInfoTask2.ResultCallback
{
    final Radio78948 radio;
    final AudioItem item;

    Radio78948TrackInfoResultCallback(Radio78948 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(final String html, final int error)
    {
        // Only these two error codes keep the received HTML.
        switch (error) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo)
    {
        // The item from construction is passed with the result, so the two stay paired even if
        // another lookup starts later.
        radio.fetchTrackInfo(item, trackInfo);
    }
}
