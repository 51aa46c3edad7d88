/*
 * Copies a tag lookup result for one audio item into the Radio78975 track info fields and opens
 * dialog 2. Dialog 3 is removed and metadataTask is cleared first. pendingItem is cleared last,
 * after the fields, whereas Radio78975BlankTrackInfoRunnable clears it before them.
 */
package net.mivorio.dev260045.app408352;

// Track info listener.
final class Radio78975TagInfoListener implements TrackInfoListener
{
	
	// Fields.
	final Radio78975 this$0;
	final AudioItem val$audioItem;

	// Constructor.
	Radio78975TagInfoListener(Radio78975 radio78975, AudioItem audioitem)
	{
		this$0 = radio78975;
		val$audioItem = audioitem;
	}

	// Info load callback.
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.trackInfoTitle = val$audioItem.title;
		// When no track info arrived, artist, album and year are blanked. The title and
		// description still come from the audio item.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always blank on this path.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		// The scroll offset goes back to 0 for the newly shown item.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		// showingTrackInfo is set before dialog 2 is shown.
		this$0.showDialog(2);
	}
	
}
