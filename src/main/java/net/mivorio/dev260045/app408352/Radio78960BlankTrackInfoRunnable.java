/*
 * Opens Radio78960's track-info dialog for an item without lookup data, after clearing the task
 * reference and pending item.
 */
package net.mivorio.dev260045.app408352;

final class Radio78960BlankTrackInfoRunnable implements Runnable
{
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.trackInfoTaskRef = null;
		radio.pendingItem = null;
		// This path shows the same dialog as the lookup path but with no lookup, so artist, album
		// and year are always cleared.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll resets to 0 and the flag is set before dialog 2 is shown.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	Radio78960BlankTrackInfoRunnable(Radio78960 this$0, AudioItem audioitem)
	{
		radio = this$0;
		item = audioitem;
	}
	private final Radio78960 radio;
	private final AudioItem item;
}
