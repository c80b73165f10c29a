package com.mivorio.dev531981.app579990;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream or an audio file at a URL, or an audio file in the
 * app's assets under the playlist's folder.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in a station's track_types array by "stream", "file" or "asset"
     * (any case).
     */
    public enum Type {
        /** A live stream at a URL: played as it comes, never downloaded. */
        STREAM,
        /** An audio file at a URL, which can be downloaded. */
        FILE,
        /** An audio file in the assets, its uri relative to the playlist's folder. */
        ASSET;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type named by the string; an unknown or missing name is FILE for an http(s) uri,
         * ASSET otherwise.
         */
        static Type of(String name, String uri) {
            for (Type type : values()) {
                // Case and surrounding spaces are ignored: " Stream " is STREAM. A null name
                // matches nothing.
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return isUrl(uri) ? FILE : ASSET;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public Type type;

    AudioItem(String uri, Type type, String title, String description) {
        this.uri = uri;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /** A blank item that stands in where there is no track; it is the same as no real track. */
    public static AudioItem empty() {
        // Type FILE with an empty uri, so it is neither remote nor downloadable.
        return new AudioItem("", Type.FILE, "", "");
    }

    /** True when both are null or blank, or both are the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // null counts as the empty item, so areSame(null, AudioItem.empty()) is true.
        return ((a == null) ? empty() : a).isSameAs((b == null) ? empty() : b);
    }

    /** The same track: same uri, type and title. */
    public boolean isSameAs(AudioItem other) {
        // Description, artist, album and year play no part.
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True when the uri is a web address (a stream or a remote file), worth showing to others. */
    public boolean isRemote() {
        // An http(s) uri typed ASSET is still not remote.
        return !isAsset() && isUrl(uri);
    }

    /** A remote file that can be fetched into the audio cache; live streams cannot. */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    private static boolean isUrl(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        // The type goes by its name and is read back with valueOf, so renaming a constant breaks
        // items parcelled under the old name.
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow writeToParcel's order:
            // uri, type, title, description.
            AudioItem item = new AudioItem(in.readString(), Type.valueOf(in.readString()), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
