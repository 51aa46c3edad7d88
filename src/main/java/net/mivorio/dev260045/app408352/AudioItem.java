package net.mivorio.dev260045.app408352;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. SKELETON: API only; the playlist part fills in the behaviour.
 */
public class AudioItem implements Parcelable {
    public enum AudioType {
        ASSET, FILE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final AudioType type;
    public final String artist;
    public final String album;
    public final String year;

    public AudioItem(String uri, String title, String description, AudioType type, String artist, String album, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public boolean isAsset() {
        throw new UnsupportedOperationException();
    }

    public boolean isDownloadable() {
        throw new UnsupportedOperationException();
    }

    public boolean hasUrl() {
        throw new UnsupportedOperationException();
    }

    public boolean isSameAs(AudioItem other) {
        throw new UnsupportedOperationException();
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        throw new UnsupportedOperationException();
    }

    public static AudioItem empty() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        throw new UnsupportedOperationException();
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            throw new UnsupportedOperationException();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
