package net.mivorio.dev260045.app408352;

final class Radio254441$17 implements Runnable {

    Radio254441$17(net.mivorio.dev260045.app408352.Radio254441 radio, net.mivorio.dev260045.app408352.AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    final public void run() {
        this.radio.removeDialog(3);
        net.mivorio.dev260045.app408352.Radio254441.access$5300(this.radio);
        net.mivorio.dev260045.app408352.Radio254441.access$5500(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        net.mivorio.dev260045.app408352.Radio254441.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

    final net.mivorio.dev260045.app408352.AudioItem item;

    final net.mivorio.dev260045.app408352.Radio254441 radio;
}
