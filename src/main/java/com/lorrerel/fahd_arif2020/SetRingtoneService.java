/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the track, asset
 * folder and ringtone type from the extras. setRingtone picks the public folder and media-store
 * flag for that type and has copyTrack write the file. It then replaces the media-store row before
 * making the new row the system default. Any exception or false result ends in the error
 * broadcast, so every request produces exactly one of the two broadcasts.
 */
package com.lorrerel.fahd_arif2020;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type. Ends with a RINGTONE_SET or ERROR local
 * broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The extras and broadcast actions share this prefix, so their names cannot clash with those
     * of other components.
     */
    private static final String PREFIX = "com.lorrerel.fahd_arif2020.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean success;
        try {
            // A missing type extra becomes 0, which matches none of the three RingtoneManager
            // types, so setRingtone returns false and the error broadcast goes out.
            success = setRingtone((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                    intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
        } catch (Exception e) {
            // Catching every exception turns a bad cast, unavailable storage or a failed download
            // into the error broadcast instead of ending the worker with no broadcast.
            e.printStackTrace();
            success = false;
        }
        Intent broadcast = new Intent(success ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Every category on the intent must appear in a receiver's filter for a match, so
        // listeners have to list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flagColumn;
        // The type picks both the public folder and the media-store flag column; for example,
        // TYPE_ALARM copies into Alarms and sets IS_ALARM on the row.
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
            flagColumn = MediaStore.Audio.Media.IS_RINGTONE;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flagColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flagColumn = MediaStore.Audio.Media.IS_ALARM;
        } else {
            return false;
        }
        if (item == null) {
            return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is ignored: an existing folder is fine, and a folder that cannot be
        // made surfaces as an IOException when copyTrack opens the target.
        dir.mkdirs();
        String name = fileNameOf(item.uri);
        // A file with the same name is overwritten, so setting the same track twice reuses one
        // file.
        File target = new File(dir, name);
        copyTrack(item, folder, target);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Deleting any row for this path first keeps a repeated request for the same file from
        // leaving a duplicate row; the insert then creates the row with the flag set.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        // A null or empty title falls back to the file name; for example, uri ".../bell.mp3?x=1"
        // with no title gives title "bell.mp3".
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(name));
        values.put(flagColumn, true);
        Uri inserted = resolver.insert(table, values);
        // A null insert means the resolver refused the row, and the default sound is left
        // unchanged.
        if (inserted == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, inserted);
        return true;
    }

    // Last path segment without the query, or "sound" when that is empty.
    private static String fileNameOf(String uri) {
        int query = uri.indexOf('?');
        String path = query >= 0 ? uri.substring(0, query) : uri;
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.length() > 0 ? name : "sound";
    }

    private static String mimeTypeOf(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot >= 0 ? MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US)) : null;
        return type != null ? type : "audio/*";
    }

    // Copies the bundled asset, else the cached copy, else a download of the uri.
    private void copyTrack(AudioItem item, String folder, File target) throws IOException {
        HttpURLConnection connection = null;
        try {
            InputStream in;
            // Asset paths are relative to the optional folder; for example, folder "sounds" and
            // uri "a.mp3" open "sounds/a.mp3".
            if (item.isAsset()) {
                in = getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
            } else {
                String cached = AudioService.findCachedFile(item.uri);
                if (cached != null) {
                    in = new FileInputStream(cached);
                } else {
                    connection = (HttpURLConnection) new URL(item.uri).openConnection();
                    int status = connection.getResponseCode();
                    // Status 400 and above aborts before the target is opened, so an error page is
                    // never written as the sound file.
                    if (status >= 400) {
                        throw new IOException("HTTP " + status + " for " + item.uri);
                    }
                    in = connection.getInputStream();
                }
            }
            // The try-with-resources closes both streams even when a read or write fails, and the
            // target is opened only after a source exists.
            try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = source.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        } finally {
            // disconnect runs after the streams are closed, releasing the connection whether the
            // copy finished or threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
