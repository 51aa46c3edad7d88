/*
 * Copies a tag lookup result for one item into Radio78960's track-info fields and then opens
 * dialog 2 to show them.
 */
package net.mivorio.dev260045.app408352;

final class Radio78960TagInfoListener implements TrackInfoListener
{
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		// trackInfoTaskRef is cleared at once; pendingItem stays set until just before
		// showDialog(2).
		radio.trackInfoTaskRef = null;
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null, so only
		// the title and description show.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Shoutcast is always emptied, and the description always comes from the item.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		// The flag is set before showDialog(2) so the dialog sees that track info is showing.
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}

	Radio78960TagInfoListener(Radio78960 this$0, AudioItem audioitem)
	{
		radio = this$0;
		item = audioitem;
	}
	private final Radio78960 radio;
	private final AudioItem item;
}
