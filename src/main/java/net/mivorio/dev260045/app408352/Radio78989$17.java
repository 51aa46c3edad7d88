package net.mivorio.dev260045.app408352;

final class Radio78989$17 implements Runnable {
    final Radio78989 this$0;
    final AudioItem item;

    Radio78989$17(Radio78989 radio, AudioItem item) {
        this$0 = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same fields as when track info arrives, but with no info: only title and description
        // come from the item. Here access$5500 runs before the fields are set.
        this$0.removeDialog(3);
        Radio78989.access$5300(this$0);
        Radio78989.access$5500(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio78989.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
