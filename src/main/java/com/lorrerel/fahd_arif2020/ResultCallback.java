package com.lorrerel.fahd_arif2020;

/**
 * Receives the tags read by AssetMetadataTask or UrlMetadataTask on the main thread.
 */
interface ResultCallback {
    /** metadata is null when no tags could be read. */
    void onResult(TrackMetadata metadata);
}
