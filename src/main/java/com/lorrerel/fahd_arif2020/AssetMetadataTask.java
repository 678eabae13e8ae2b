/*
 * Reads the tags of an asset given as a file descriptor with MediaMetadataRetriever in
 * doInBackground. onPostExecute then hands the resulting TrackMetadata, or null on failure, to the
 * ResultCallback given at construction.
 */
package com.lorrerel.fahd_arif2020;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. The descriptor is closed when done.
 */
final class AssetMetadataTask extends InfoLoaderTask<AssetFileDescriptor, TrackMetadata> {
    private final ResultCallback callback;

    AssetMetadataTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor is used.
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                return new TrackMetadata(retriever);
            } finally {
                // Release runs first, and the nested finally still closes the descriptor if
                // release throws.
                try {
                    retriever.release();
                } finally {
                    afd.close();
                }
            }
        } catch (RuntimeException | IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        // A null result still reaches the callback, which opens the dialog without tags.
        callback.onResult(result);
    }
}
