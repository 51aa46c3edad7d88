/*
 * Shows Radio78953's track-info dialog for an item without a lookup result, clearing the metadata
 * task and pending item first.
 */
package net.mivorio.dev260045.app408352;

final class Radio78953BlankTrackInfoRunnable implements Runnable {
	final Radio78953 radio;
	final AudioItem item;

	Radio78953BlankTrackInfoRunnable(Radio78953 radio0, AudioItem item1) {
		radio = radio0;
		item = item1;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.pendingItem = null;
		// Only the item's own title and description are shown. The other fields are cleared so
		// stale track details never appear.
		radio.trackInfoTitle = item.title;
		radio.trackInfoYear = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoArtist = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll resets to 0 and the flag is set before showDialog(2), so the dialog opens at
		// the top for this item.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
