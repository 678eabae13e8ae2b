/*
 * Holds one track's metadata and the kind of source it comes from, and that kind decides how the
 * player treats the track: opened as an asset, downloadable into the cache, or played as a live
 * stream. Two tracks count as the same track by their uri alone. writeToParcel writes the fields
 * in a fixed order, and the private constructor reads them back in that same order; the source is
 * stored by its enum name.
 */
package com.lorrerel.fahd_arif2020;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset file name relative to the playlist's folder, or a
 * URL. Parcelable so it can travel in intents and saved instance state.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from. PODCAST marks a feed that Playlist.Builder expands into URL
     * tracks; it never remains on an item of a built playlist.
     */
    public enum SourceType {
        ASSET, URL, STREAM, PODCAST;

        /**
         * A live stream has no usable duration and cannot seek, and AudioService checks this
         * before either operation.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Parses a track type ("asset", "url", "stream", "podcast") ignoring case. An unknown or
         * empty type counts as URL when the file names a scheme, else as ASSET.
         */
        static SourceType parse(String type, String file) {
            if (type != null) {
                // The type is trimmed and upper-cased before it is matched against the enum names;
                // for example, " Stream " becomes STREAM.
                String name = type.trim().toUpperCase(Locale.US);
                for (SourceType value : values()) {
                    if (value.name().equals(name)) {
                        return value;
                    }
                }
            }
            // For example, the type "video" with a file containing "://" gives URL, while "a.mp3"
            // or a null file gives ASSET.
            return file != null && file.contains("://") ? URL : ASSET;
        }
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    // Shared "no item": its null uri matches no track.
    private static final AudioItem EMPTY = new AudioItem();

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public SourceType source;

    AudioItem() {
    }

    /**
     * These reads must stay in exactly the order that writeToParcel writes; changing the order on
     * one side only would shift every later field.
     */
    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String sourceName = in.readString();
        // A null source is written as a null name and comes back as null. valueOf throws on a name
        // that no constant has.
        source = sourceName != null ? SourceType.valueOf(sourceName) : null;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Null on either side gives false, and so do two items whose uri is null.
        return a != null && a.isSameAs(b);
    }

    public boolean isAsset() {
        return source == SourceType.ASSET;
    }

    // A web address worth sharing: downloadable files and live streams.
    public boolean isUrl() {
        return source == SourceType.URL || source == SourceType.STREAM;
    }

    // Only plain URL tracks can be downloaded into the cache.
    public boolean isDownloadable() {
        return source == SourceType.URL;
    }

    public boolean isSameAs(AudioItem other) {
        // Items with equal uris count as the same track even when their titles or sources differ.
        return other != null && uri != null && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The source is written as its name rather than its ordinal, so a parcel still reads
        // correctly if the constants are reordered.
        dest.writeString(source != null ? source.name() : null);
    }
}
