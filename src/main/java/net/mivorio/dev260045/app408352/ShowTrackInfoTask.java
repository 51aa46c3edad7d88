/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast blank. It then clears infoTask, removes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev260045.app408352;

final class ShowTrackInfoTask implements Runnable {
	private final Radio187571 owner;
	private final AudioItem item;
	ShowTrackInfoTask(Radio187571 anOwner, AudioItem anItem) {
		owner = anOwner;
		item = anItem;
	}

	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
