/*
 * Opens dialog 2 for a Radio78975 audio item when no lookup result is used. First dialog 3 is
 * removed and metadataTask is cleared.
 */
package net.mivorio.dev260045.app408352;

// Runnable that shows the track info dialog with only the audio item's own
// title and description.
final class Radio78975BlankTrackInfoRunnable implements Runnable
{
	
	// Fields.
	final Radio78975 this$0;
	final AudioItem val$audioItem;

	// Constructor.
	Radio78975BlankTrackInfoRunnable(Radio78975 radio78975, AudioItem audioitem)
	{
		this$0 = radio78975;
		val$audioItem = audioitem;
	}

	// Callback.
	@Override
	public final void run()
	{
		// Update UI.
		this$0.removeDialog(3);
		// Unlike the listener in Radio78975TagInfoListener, the pending item is cleared here before the fields are
		// assigned. Only the audio item's title and description are shown.
		this$0.metadataTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		// The scroll offset goes back to 0 for each item shown.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);				
	}
	
}
