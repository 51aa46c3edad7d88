package net.mivorio.dev260045.app408352;

final class TrackInfoResultCallback implements
        StreamInfoTask2.ResultCallback {
    final Radio215561 activity;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        activity.showTrackInfo(audioItem, trackinfo2);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 store the message; every other code returns without changing the
        // activity.
        switch (code) {
            case -3:
                break;
            default:
                return;
            case -1:
                break;
        }
        activity.lastTrackInfoHtml = message;
    }

    TrackInfoResultCallback(Radio215561 radio215561, AudioItem audioitem) {
        activity = radio215561;
        audioItem = audioitem;
    }
}
