/*
 * Listener that finishes a track info lookup for one item on Radio78938. After removing dialog 3
 * and calling resetTrackInfo, it fills the fields from the item and the result and calls
 * updateTrackInfoText. It then sets showingTrackInfo, calls hideTrackInfoProgress and shows dialog
 * 2.
 */
package net.mivorio.dev260045.app408352;

final class Radio78938TagInfoListener
	implements TrackInfoListener
{
	final Radio78938 owner;
	final AudioItem item;

	Radio78938TagInfoListener(Radio78938 paramRadio78938, AudioItem paramAudioItem)
	{
		owner = paramRadio78938;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		// Cleared first so no field from an earlier track survives.
		Radio78938.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// A null result gives empty strings, never null, for artist, album and year.
		if (paramTrackInfo != null)
		{
			owner.trackInfoArtist = paramTrackInfo.artist;
			owner.trackInfoAlbum = paramTrackInfo.album;
			owner.trackInfoYear = paramTrackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Called once every field, including the blanked ones, holds this item's value.
		Radio78938.updateTrackInfoText(owner);
		// Set before showDialog so the dialog is built with the flag already on.
		owner.showingTrackInfo = true;
		Radio78938.hideTrackInfoProgress(owner);
		owner.showDialog(2);
	}
}
