package net.mivorio.dev260045.app408352;

// Track info task callback class.
final class Radio78975$15 implements StreamInfoTask2.ResultCallback
{
	
	// Fields.
	final Radio78975 this$0;
	final AudioItem val$audioItem;

	// Constructor.
	Radio78975$15(Radio78975 radio78975, AudioItem audioitem)
	{
		this$0 = radio78975;
    	val$audioItem = audioitem;
	}

	// Response callback.
	@Override
	public final void onResult(String html, int responseCode)
	{
		// Only codes -3 and -1 store the body. Any other code leaves lastBadHtml unchanged.
		if (responseCode == -3 ||
			responseCode == -1)
		{
			// Keep the response for these two codes.
			this$0.lastBadHtml = html;
		}
	}

	// Success callback.
	@Override
	public final void onItemReady(TrackInfo2 trackInfo)
	{
		// Display the track information.
		Radio78975.access$3100(this$0, val$audioItem, trackInfo);
	}
	
}
