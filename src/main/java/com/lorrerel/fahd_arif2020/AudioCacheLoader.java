/*
 * Handles one intent at a time on the IntentService worker thread. It reads the map file named by
 * the FILENAME extra, capped at AudioCacheService's default size, and registers the map. It then
 * answers with a local broadcast whose action tells whether loading worked, the file was missing,
 * or reading failed.
 */
package com.lorrerel.fahd_arif2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file from the app's files folder and registers the map with
 * AudioCacheService under the file's name before replying LOADED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.lorrerel.fahd_arif2020.extra.FILENAME";
    private static final String BROADCAST_LOADED = "com.lorrerel.fahd_arif2020.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.lorrerel.fahd_arif2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.lorrerel.fahd_arif2020.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        // Try-with-resources closes the stream whether reading succeeds or throws.
        try (InputStream in = new BufferedInputStream(openFileInput(filename))) {
            // A file holding more entries than the capacity loses its eldest entries while it is
            // read.
            AudioCacheMap map = AudioCacheMap.readFrom(in, AudioCacheService.defaultCacheSize());
            // The map is registered before the broadcast, so a receiver of LOADED can already look
            // it up.
            AudioCacheService.registerCache(filename, map);
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        // the reply echoes FILENAME and MERGE_AND_DELETE.
        Intent reply = new Intent(action).putExtras(intent);
        // A receiver's filter must list the default category, since an intent only matches filters
        // that include all of its categories.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
