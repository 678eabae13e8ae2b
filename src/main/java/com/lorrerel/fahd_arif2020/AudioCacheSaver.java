/*
 * Writes the cache map registered for a file name to that file and reports the result in a local
 * broadcast, one queued request at a time. Each intent names a file, and the map that
 * AudioCacheService holds for that name is written. The map goes to a temporary file first, which
 * is then renamed over the real one, so a failed write leaves the old file untouched. A missing
 * map gives a CANCELLED reply, a write or rename failure gives an ERROR reply, and success gives a
 * SAVED reply; each reply carries all of the request's extras. AudioCacheUpdater also uses the
 * notification builder and the save routine.
 */
package com.lorrerel.fahd_arif2020;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under a file name to that file in the app's files folder.
 * Runs in the foreground, as it is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.lorrerel.fahd_arif2020.extra.FILENAME";
    private static final String BROADCAST_SAVED = "com.lorrerel.fahd_arif2020.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.lorrerel.fahd_arif2020.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.lorrerel.fahd_arif2020.AudioCacheSaver.broadcast.ERROR";
    // its own id: stopping the foreground must not remove AudioCacheService's notification.
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // The service enters the foreground once, when it is created and before any intent is
        // handled, so the whole queue runs under one notification.
        startForeground(NOTIFICATION_ID, buildNotification(this));
    }
    @Override
    public void onDestroy() {
        // the work is done once the queue is empty.
        stopForeground(true);
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action;
        // With no registered map there is nothing to write, so the request is answered as
        // cancelled rather than as an error.
        if (map == null) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                save(this, filename, map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }
        // Copying the request's extras into the reply lets a receiver match it to its request by
        // file name.
        Intent reply = new Intent(action).putExtras(intent);
        // Once the reply carries this category, only filters that list CATEGORY_DEFAULT match it.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
    /**
     * The foreground notification of the saver and the updater.
     */
    static android.app.Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
    /**
     * Writes the map to filename + ".tmp" and renames it over filename.
     */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // For example, "audio_cache.dat" is first written as "audio_cache.dat.tmp", so the target
        // file never holds a half-written map.
        String tmpName = filename + ".tmp";
        // try-with-resources closes the buffered stream, and so flushes it, before the rename.
        // MODE_PRIVATE overwrites any temporary file left from an earlier attempt.
        try (OutputStream out = new BufferedOutputStream(context.openFileOutput(tmpName, MODE_PRIVATE))) {
            map.writeTo(out);
        }
        File tmp = context.getFileStreamPath(tmpName);
        // If the rename fails, the temporary copy is deleted and the old target is kept. The
        // IOException reaches the caller, and onHandleIntent turns it into an ERROR reply.
        if (!tmp.renameTo(context.getFileStreamPath(filename))) {
            tmp.delete();
            throw new IOException("Cannot rename " + tmp.getPath());
        }
    }
}
