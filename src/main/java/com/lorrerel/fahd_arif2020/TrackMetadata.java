/*
 * Copies four tags out of the retriever at construction, so the retriever can be released right
 * afterwards, as UrlMetadataTask does. Each extractMetadata call yields null for a missing tag, so
 * the object must be built before release.
 */
package com.lorrerel.fahd_arif2020;

import android.media.MediaMetadataRetriever;

/**
 * A file's tags. Any field is null when the file lacks that tag.
 */
final class TrackMetadata {
    final String title;
    final String artist;
    final String album;
    final String year;

    /** Reads the tags from a retriever whose data source is set. */
    TrackMetadata(MediaMetadataRetriever retriever) {
        this.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
