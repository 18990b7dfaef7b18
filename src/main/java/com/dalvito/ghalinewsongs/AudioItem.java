package com.dalvito.ghalinewsongs;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it comes from, its title and description, and the tags (album,
 * artist, year) that the track info tasks read from it.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in lower case by the entries of a track-types array: "asset" (a
     * packaged file in the playlist's folder), "file" (a path), "url" (a file on a server),
     * "live" (a stream) and "playlist" (a playlist file that expands into tracks).
     */
    public enum Source {
        ASSET, FILE, URL, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        /** An unknown or empty type is a URL. */
        public static Source fromType(String type) {
            for (Source s : values()) {
                if (s.name().equalsIgnoreCase(type == null ? "" : type.trim())) {
                    return s;
                }
            }
            return URL;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.URL);

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Only a track on a server can be downloaded; a stream never ends. */
    public boolean isDownloadable() {
        return source == Source.URL;
    }

    /** A track with a public address (a server file or a stream) can be shared as a link. */
    public boolean isShareable() {
        return source == Source.URL || source == Source.LIVE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** The same track: the same kind from the same address. The empty item is no track. */
    public boolean sameAs(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && source == other.source
                && TextUtils.equals(url, other.url);
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && a.sameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
