/*
 * Answers two policy questions with static checks: whether the cache storage is usable and whether
 * a download may start.
 */
package com.lorrerel.fahd_arif2020;

import android.os.Environment;

/**
 * When cached files may be used and when downloads may run.
 */
public final class NetworkPolicy {
    private NetworkPolicy() {
    }
    /**
     * True when the storage holding the cache is mounted.
     */
    public static boolean isCacheAllowed() {
        // Only the fully mounted state counts; read-only mounted storage returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * The app has no network setting, so downloads are always allowed.
     */
    public static boolean isDownloadAllowed() {
        return true;
    }
}
