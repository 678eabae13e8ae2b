/*
 * Declares the calls a bound client uses on the download cache, keyed by source URI: queue or
 * cancel downloads, delete cached files, read and set an item's state and stored position, and
 * look up cached paths and the cache directory. StatusListener receives a key together with its
 * new cache state.
 */
package com.lorrerel.fahd_arif2020;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients.
 */
public interface PendingConnection {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
    boolean downloadFile(String fromUri);
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    void cancelDownload(String fromUri);
    boolean deleteCache(String key);
    void setProgressAndStatus(String from, int progressBytes, CacheItem.CacheState status);
    void setProgress(String from, int progressBytes);
    CacheItem getCacheItem(String fromUri);
    void setStatus(String from, CacheItem.CacheState status);
    String getCacheDirectory();
    boolean isTracked(String from);
    boolean isSaved(String from);
    String getCachedPath(String from);
    String getCacheFileName(String fromUri);
    void setActiveCache(String key);
}
