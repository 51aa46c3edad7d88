/*
 * Immutable result of parsing a status page: six integer counters and the song title, plus one
 * shared EMPTY instance for failures. parse is the only way to build a filled instance; empty()
 * and none() both return EMPTY.
 */
package net.mivorio.dev260045.app408352;

/**
 * The fields of a SHOUTcast v1 status page (/7.html):
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public final class TrackInfo2 {
    /**
     * Zeros and an empty title, one shared instance for every failed fetch.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    public final String songTitle;

    // Other names the screens read these fields by.
    public final int online, status, serverStatus;

    private TrackInfo2(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        // online, status and serverStatus always hold the same value as streamStatus.
        this.streamStatus = online = status = serverStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The "no data" result; always the same instance, as callers compare it by identity. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    public static TrackInfo2 none() {
        return EMPTY;
    }

    /** Parses a 7.html body; throws IllegalArgumentException when it is not one. */
    public static TrackInfo2 parse(String html) {
        // Tags are stripped, the text trimmed and split into at most seven parts, so commas in the
        // title survive; e.g. "<body>3,1,10,100,5,128,A, B</body>" gives title "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven parts means the text has fewer than six commas.
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a 7.html body");
        }
        int[] values = new int[6];
        for (int i = 0; i < 6; i++) {
            // Integer.parseInt throws NumberFormatException, an IllegalArgumentException, for a
            // non-numeric field.
            values[i] = Integer.parseInt(fields[i].trim());
        }
        return new TrackInfo2(values[0], values[1], values[2], values[3], values[4], values[5], fields[6].trim());
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Every getter below returns songTitle.
     */
    public String getStreamTitle() { return songTitle; }
    public String getTitle() { return songTitle; }
    public String getDescription() { return songTitle; }
    public String description() { return songTitle; }
    public String getText() { return songTitle; }
    public String getStationName() { return songTitle; }
    public String getStreamName() { return songTitle; }
    public String getSubtitle() { return songTitle; }
    public String getInfo() { return songTitle; }
    public String getCurrentSong() { return songTitle; }
    public String getNowPlaying() { return songTitle; }
}
