/*
 * Ties one audio item to a StreamInfoTask2 lookup for Radio78975. A TrackInfo2 result is shown
 * with that item through showTrackInfo, and the error path can only change lastBadHtml.
 */
package net.mivorio.dev260045.app408352;

// Track info task callback class.
final class Radio78975StreamInfoCallback implements StreamInfoTask2.ResultCallback
{
	
	// Fields.
	final Radio78975 this$0;
	/**
	 * The audio item captured at construction; onResult always pairs the result with it.
	 */
	final AudioItem val$audioItem;

	// Constructor.
	Radio78975StreamInfoCallback(Radio78975 radio78975, AudioItem audioitem)
	{
		this$0 = radio78975;
    	val$audioItem = audioitem;
	}

	// Response callback.
	@Override
	public final void onError(String url, int responseCode)
	{
		// Only codes -3 and -1 store the URL. Any other code leaves lastBadHtml unchanged.
		if (responseCode == -3 ||
			responseCode == -1)
		{
			// Keep the URL for these two codes.
			this$0.lastBadHtml = url;
		}
	}

	// Success callback.
	@Override
	public final void onResult(TrackInfo2 trackInfo)
	{
		// Display the track information.
		this$0.showTrackInfo(val$audioItem, trackInfo);
	}
	
}
