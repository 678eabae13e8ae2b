/*
 * Drives SetRingtoneService under Robolectric by calling onHandleIntent directly with an intent
 * whose extras carry the P prefix, then idling the main looper so local broadcasts reach the
 * recorder. A content provider under the "media" authority captures the deletes and inserts that
 * the service makes. A loopback HTTP server serves DOWNLOAD for one path and 404 for every other
 * path. setUp registers the provider, receiver and server before any run call, and tearDown stops
 * the server and unregisters the receiver so that no test sees another test's broadcasts.
 */
package com.lorrerel.fahd_arif2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by every extra and broadcast action; the recorder strips it, so broadcasts are
     * logged as "RINGTONE_SET" or "ERROR".
     */
    private static final String P = "com.lorrerel.fahd_arif2020.SetRingtoneService.";
    /**
     * Body served for the one found URL; the alarm case compares the saved file with exactly these
     * seven bytes.
     */
    private static final byte[] DOWNLOAD = {'R', 'I', 'F', 'F', 1, 2, 3};

    /** Stands in for the media store: records inserts and deletes. */
    public static class FakeMediaStore extends ContentProvider {
        final List<ContentValues> inserted = new ArrayList<>();
        final List<String> deleted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Logs only the first selection argument, which the test expects to be the target
            // file's absolute path; a call with null or empty selectionArgs would throw here.
            deleted.add(selectionArgs[0]);
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/x-wav";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the two prefixed actions, so every received action is longer
            // than P and the substring keeps only the suffix.
            broadcasts.add(intent.getAction().substring(P.length()));
        }
    };
    private FakeMediaStore mediaStore;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        mediaStore = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A filter matches only if it holds every category the intent carries, so adding DEFAULT
        // also accepts broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Port 0 asks the system for a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // getPath excludes the query string, so "/tones/alarm.wav?x=1" still counts as found.
            boolean found = exchange.getRequestURI().getPath().equals("/tones/alarm.wav");
            // A length of -1 sends no body, which fits the 404 answer.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? DOWNLOAD.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(DOWNLOAD);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /**
     * onHandleIntent runs synchronously on the test thread; LocalBroadcastManager delivers through
     * the main looper, so the idle call is what fills broadcasts.
     */
    private void run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a one-track playlist and returns track 0; type is "asset" or "url", and the third
     * per-track array is left null.
     */
    private static AudioItem item(String uri, String type, String title) {
        return new Playlist.Builder("x", "t").addTracks(new String[]{uri}, new String[]{title}, new String[]{null},
                new String[]{type}).build().getItem(0);
    }

    @Test
    public void copiesTheTrackAndMakesItTheDefault() throws IOException {
        // An asset track is read from the named assets folder, and the expected copy keeps its
        // file name inside the public Ringtones directory.
        run(item("bundled_620585.wav", "asset", "Bundled"), "Audio620585", RingtoneManager.TYPE_RINGTONE);
        File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "bundled_620585.wav");
        try (InputStream asset = app.getAssets().open("Audio620585/bundled_620585.wav")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = asset.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            assertArrayEquals(bytes.toByteArray(), Files.readAllBytes(ringtone.toPath()));
        }
        // The delete by path is expected to come first, so a stale media row for the same file is
        // removed before the new insert.
        assertEquals(ringtone.getAbsolutePath(), mediaStore.deleted.get(0));
        ContentValues values = mediaStore.inserted.get(0);
        assertEquals(ringtone.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Bundled", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // Only one insert has happened, so the ringtone default points at id 1.
        assertEquals(Uri.parse("content://media/external/audio/media/1"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // A URL track is downloaded; its query is no part of the file name.
        run(item(base + "/tones/alarm.wav?x=1", "url", ""), null, RingtoneManager.TYPE_ALARM);
        // The file name is the last path segment of the URL, placed in the public Alarms
        // directory.
        File alarm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "alarm.wav");
        assertArrayEquals(DOWNLOAD, Files.readAllBytes(alarm.toPath()));
        values = mediaStore.inserted.get(1);
        // An empty title falls back to the file name.
        assertEquals("alarm.wav", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        // Only the flag for the requested type is set; IS_RINGTONE stays absent, so getAsBoolean
        // returns null.
        assertNull(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(Uri.parse("content://media/external/audio/media/2"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void failuresSendTheErrorBroadcast() {
        run(item(base + "/tones/missing.wav", "url", "Missing"), null, RingtoneManager.TYPE_NOTIFICATION);
        // 3 is none of TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4), so a valid
        // asset still ends in an error.
        run(item("bundled_620585.wav", "asset", "Bundled"), "Audio620585", 3);
        run(null, null, RingtoneManager.TYPE_RINGTONE);
        assertEquals(List.of("ERROR", "ERROR", "ERROR"), broadcasts);
        // None of the three failures may reach the insert or set a notification default.
        assertTrue(mediaStore.inserted.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
