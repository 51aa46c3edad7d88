package net.mivorio.dev260045.app408352;

final class Radio78958$17
implements Runnable {
	final Radio78958 owner;
	final AudioItem item;

	Radio78958$17(Radio78958 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void run() {
        owner.removeDialog(3);
        Radio78958.access$5300(this.owner);
        Radio78958.access$5500(this.owner);
        Radio78958 radio = this.owner;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio78958.access$5000(this.owner);
        radio.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
