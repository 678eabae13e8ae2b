/*
 * Groups the callback interface through which a stream-status read reports back: a MediaInfo,
 * empty on failure, or an error carrying the stream URL and a reason code.
 */
package com.lorrerel.fahd_arif2020;

/**
 * Holder of the stream-status callback.
 */
final class Callbacks {

    private Callbacks() {
    }

    /**
     * Receives the result of a StreamInfoTask on the main thread.
     */
    interface TrackCallback {
        /** The status read, or MediaInfo.empty() after a failure. */
        void onMediaInfo(MediaInfo info);

        /** A failed read of the stream with this URL; the code tells why (see StreamInfoTask). */
        void onError(String url, int code);
    }
}
