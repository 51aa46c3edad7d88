/*
 * Runnable for Radio78938 that opens dialog 2 for one item without lookup data. It calls
 * resetTrackInfo and hideTrackInfoProgress first, then writes the fields, calls
 * updateTrackInfoText and sets showingTrackInfo. The tag listener calls hideTrackInfoProgress
 * later, after the flag is set.
 */
package net.mivorio.dev260045.app408352;

final class Radio78938BlankTrackInfoRunnable
	implements Runnable
{
	final Radio78938 owner;
	final AudioItem item;

	Radio78938BlankTrackInfoRunnable(Radio78938 paramRadio78938, AudioItem paramAudioItem)
	{
		owner = paramRadio78938;
		item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		// Same display as a successful lookup, but every detail field is blank. Only title and
		// description from the item are shown.
		owner.removeDialog(3);
		Radio78938.resetTrackInfo(owner);
		Radio78938.hideTrackInfoProgress(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio78938.updateTrackInfoText(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
