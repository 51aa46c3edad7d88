package net.mivorio.dev260045.app408352;

final class Radio78965ResultListener implements StreamInfoTask2.ResultCallback {
    final AudioItem item;
    final Radio78965 owner;

    Radio78965ResultListener(Radio78965 radio78965, AudioItem item) {
        this.owner = radio78965;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int result) {
        // Only result codes -3 and -1 keep the url in owner.lastBadHtml; other codes leave the
        // previous value.
        if (result == -3 || result == -1)
            this.owner.lastBadHtml = url;
    }
}
