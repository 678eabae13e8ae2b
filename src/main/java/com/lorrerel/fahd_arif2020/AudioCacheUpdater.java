/*
 * Records one finished download in a cache map and writes that map to its file, then replies with
 * a local broadcast. The map is taken from AudioCacheService when it holds one for the file name;
 * otherwise it is read from the file, and if there is no file yet, a new map is created with the
 * default size. The entry for the key is marked saved, given the downloaded file's name and set to
 * DOWNLOADED, and the map is then written through AudioCacheSaver.save. Any IOException along the
 * way turns the reply into ERROR.
 */
package com.lorrerel.fahd_arif2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download as saved and DOWNLOADED in another cache's map and writes that
 * map's file. Runs in the foreground, as it is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lorrerel.fahd_arif2020.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.lorrerel.fahd_arif2020.extra.KEY";
    private static final String EXTRA_PATH = "com.lorrerel.fahd_arif2020.extra.PATH";
    private static final String BROADCAST_SAVED = "com.lorrerel.fahd_arif2020.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.lorrerel.fahd_arif2020.AudioCacheUpdater.broadcast.ERROR";
    // its own id, different from the saver's and AudioCacheService's.
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the saver's notification layout under this service's own id.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    }
    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // The file is read only when no map is registered for the name, so a map already
                // in memory is updated and not replaced by the copy on disk.
                try (InputStream in = new BufferedInputStream(openFileInput(filename))) {
                    map = AudioCacheMap.readFrom(in, AudioCacheService.defaultCacheSize());
                } catch (FileNotFoundException e) {
                    // When this cache has no file yet, the update starts from an empty map instead
                    // of failing.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setSaved(key, true);
            // Only the last path segment is stored; for example, a path ending in "/track.mp3" is
            // recorded as "track.mp3".
            map.setFileName(key, new File(path).getName());
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Whichever map was used, whether registered, read from the file or new, is written
            // with the temporary-file-and-rename routine.
            AudioCacheSaver.save(this, filename, map);
            action = BROADCAST_SAVED;
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        // built from the request's extras, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT are echoed.
        Intent reply = new Intent(action).putExtras(intent);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
