package net.mivorio.dev260045.app408352;

/**
 * Receives the tags read by an AssetInfoTask or StreamInfoTask; null when they could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
