/*
 * Holds the mutable cache record for one source URI: its state in the download and playback cycle,
 * the saved flag, the cached file name and a stored position.
 */
package com.lorrerel.fahd_arif2020;

/**
 * One cache record per source URI. The path is the cached file's name relative to the cache
 * directory and is never null ("" means no file).
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }
    public CacheState state = CacheState.NONE;
    // the saved flag: a downloaded file is kept for this URI.
    public boolean pinned;
    public String path = "";
    // the stored playback position.
    public int progress;

    CacheItem() {
    }
    /**
     * Copies every field, giving a snapshot that later changes to the source do not affect; the
     * path string is shared, which is harmless because strings are immutable.
     */
    CacheItem(CacheItem other) {
        state = other.state;
        pinned = other.pinned;
        path = other.path;
        progress = other.progress;
    }
    public static CacheItem empty() {
        return new CacheItem();
    }
}
