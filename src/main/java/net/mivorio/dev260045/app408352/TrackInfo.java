package net.mivorio.dev260045.app408352;

/**
 * Tags of a bundled or remote file. Absent values are "", never null.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo(null, null, null, null, null, null);

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;
    public final String description;

    public TrackInfo(String title, String artist, String album, String year, String genre, String description) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
        this.genre = genre != null ? genre : "";
        this.description = description != null ? description : "";
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getDescription() {
        return description;
    }

    public boolean hasTitle() {
        return title.length() > 0;
    }
}
