/*
 * doInBackground sets the URL as the data source, copies the tags into a TrackMetadata and
 * releases the retriever in every case. onPostExecute hands the result, or null on any failure, to
 * the callback.
 */
package com.lorrerel.fahd_arif2020;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file streamed from a URL.
 */
final class UrlMetadataTask extends InfoLoaderTask<String, TrackMetadata> {
    private final ResultCallback callback;

    UrlMetadataTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // The overload with headers is the one for network URIs.
                retriever.setDataSource(urls[0], new HashMap<String, String>());
                return new TrackMetadata(retriever);
            } finally {
                retriever.release();
            }
        } catch (RuntimeException | IOException e) {
            // A bad URL, an unreachable host and an unreadable file all end here, so the callback
            // cannot tell them apart.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        callback.onResult(result);
    }
}
