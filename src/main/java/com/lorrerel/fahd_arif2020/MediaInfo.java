/*
 * Holds one immutable snapshot of a stream's status counters and current song title. The shared
 * EMPTY instance stands for no status and is detected with ==, so a new MediaInfo with the same
 * zero values would not count as empty.
 */
package com.lorrerel.fahd_arif2020;

/**
 * A live stream's status, as the server's /7.html page gives it.
 */
final class MediaInfo {

    /**
     * All counters are zero and the title is empty, so getSongTitle stays non-null even after a
     * failure.
     */
    private static final MediaInfo EMPTY = new MediaInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    MediaInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
              int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** "No status": always the same instance, so callers compare it by reference. */
    static MediaInfo empty() {
        return EMPTY;
    }

    /** The current song title; never null. */
    String getSongTitle() {
        return songTitle;
    }
}
