/*
 * Immutable value built by TagInfoTask.readTags, whose extracted tags may each be null.
 */
package net.mivorio.dev260045.app408352;

/**
 * Tags of a bundled or remote file. Absent values are "", never null.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        // Each null argument is stored as "", so the listeners can copy the fields straight into
        // the screen.
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }
}
