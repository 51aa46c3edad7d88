package net.mivorio.dev260045.app408352;

final class Radio78940_ShowTrackInfoRunnable implements Runnable {
    final Radio78940 owner;
    final AudioItem item;

    Radio78940_ShowTrackInfoRunnable(Radio78940 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }


   @Override
   public final void run() {
        owner.removeDialog(3);
        Radio78940.finishTrackInfoRequest(owner);
        // Unlike the listener, this calls prepareTrackInfoDialog before the fields are set.
        Radio78940.prepareTrackInfoDialog(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Radio78940.applyTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
