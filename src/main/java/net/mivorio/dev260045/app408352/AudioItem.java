/*
 * Immutable track value that screens and AudioService pass around, parcelled between them.
 * Identity is by uri alone: isSameAs compares uris, so the same URL with different titles counts
 * as the same track, and an item with a null uri, such as empty(), matches nothing. The type
 * drives three tests (asset, downloadable for FILE only, and URL-bearing for anything but ASSET),
 * and the alias methods forward to these.
 */
package net.mivorio.dev260045.app408352;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a Playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    public enum AudioType {
        ASSET, FILE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The track type as written in a station's _track_types array: asset, file or stream. */
        public static AudioType parse(String name) {
            // The input is trimmed and upper-cased in the US locale, so " stream " parses as
            // STREAM; an unknown name makes valueOf throw IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }

        public boolean isLive() { return isLiveStream(); }
        public boolean isStream() { return isLiveStream(); }
    }

    /** An asset's name in the playlist's folder, otherwise the URL. */
    public final String uri;
    public final String title;
    public final String description;
    public final AudioType type;
    public final String artist;
    public final String album;
    public final String year;
    // Other names read for uri and type, set with them.
    public final String url, sourceUri, file;
    public final AudioType trackType, stream, kind, mediaUri, source;

    public AudioItem(String uri, String title, String description, AudioType type, String artist, String album, String year) {
        // The alias fields are set in the constructor together with uri and type, so they always
        // hold the same values.
        this.uri = url = sourceUri = file = uri;
        this.title = title;
        this.description = description;
        this.type = trackType = stream = kind = mediaUri = source = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public boolean isAsset() {
        return type == AudioType.ASSET;
    }

    /** A remote file, which can be cached. */
    public boolean isDownloadable() {
        return type == AudioType.FILE;
    }

    /** The uri is a URL (a remote file or a live stream), not an asset. */
    public boolean hasUrl() {
        return type != AudioType.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // A null uri on this side never matches, not even another null uri.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same and null against an item does not; otherwise the uris are
        // compared.
        return a == null ? b == null : a.isSameAs(b);
    }

    /** A placeholder that matches no item. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null, null, null, null);
    }

    // Other names callers use.
    public boolean isCacheable() { return isDownloadable(); }
    /** Both the download test and the share test: the uri is a URL, not an asset. */
    public boolean isRemote() { return hasUrl(); }
    public boolean hasShareableUri() { return hasUrl(); }
    public boolean isLink() { return hasUrl(); }
    public boolean isUrl() { return hasUrl(); }
    public boolean isShareable() { return hasUrl(); }
    public boolean shouldShareUri() { return hasUrl(); }
    public boolean hasLink() { return hasUrl(); }
    public boolean isWebLink() { return hasUrl(); }
    public boolean hasWebUri() { return hasUrl(); }
    public boolean matches(AudioItem other) { return isSameAs(other); }
    public boolean isSameItem(AudioItem other) { return isSameAs(other); }
    public boolean isSameTrack(AudioItem other) { return isSameAs(other); }
    public boolean sameAs(AudioItem other) { return isSameAs(other); }
    public boolean isSame(AudioItem other) { return isSameAs(other); }
    public static boolean isSame(AudioItem a, AudioItem b) { return areSame(a, b); }
    public static boolean areEqual(AudioItem a, AudioItem b) { return areSame(a, b); }
    public static boolean same(AudioItem a, AudioItem b) { return areSame(a, b); }
    public static boolean isSameItem(AudioItem a, AudioItem b) { return areSame(a, b); }
    public static boolean isSameTrack(AudioItem a, AudioItem b) { return areSame(a, b); }
    public static boolean areSameItems(AudioItem a, AudioItem b) { return areSame(a, b); }
    public static AudioItem none() { return empty(); }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (uri, title, description, type name, artist, album, year) must match
        // createFromParcel. The aliases are not written because the constructor rebuilds them.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The enum is written by name, or as null when there is no type.
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            // Java evaluates the arguments left to right, so the last three reads return artist,
            // album and year in the order they were written.
            return new AudioItem(uri, title, description, type != null ? AudioType.valueOf(type) : null,
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
