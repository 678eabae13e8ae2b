/*
 * install sets Robolectric's global hooks, so it must run before any player sets a data source or
 * any code resolves the "media" authority. The transform turns a file descriptor handed to
 * MediaPlayer into a string key. It reads that descriptor's WAV header at once and stores the
 * result under the key, where mediaInfo finds it later. URL and path sources are read only when
 * mediaInfo asks. One routine parses every header into a duration, -1 for an endless stream, or
 * null; null makes the player fail. MediaStore keeps rows in per-path lists inside the provider
 * instance.
 */
package com.lorrerel.fahd_arif2020;

import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-ins for what a device supplies and Robolectric lacks, computed from the files: the durations that
 * MediaPlayer reports (read from each data source's WAV header; an endless stream has none), a media-store
 * content provider (authority "media") for the ringtone service's inserts, the "modify system settings"
 * grant that a user gives on the settings screen, and mounted external storage.
 */
final class DeviceStandIns {
    /**
     * Static and never cleared, keyed "fd:<identity hash>@<offset>"; a stored null means the
     * header could not be read.
     */
    private static final Map<String, Integer> FD_DURATIONS = new HashMap<>();

    private DeviceStandIns() {
    }

    static void install() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            // The identity hash plus the offset keeps two sources from one descriptor apart when
            // they start at different offsets.
            String key = "fd:" + System.identityHashCode(fd) + "@" + offset;
            FD_DURATIONS.put(key, durationOf(fd, offset));
            return key;
        });
        ShadowMediaPlayer.setMediaInfoProvider(DeviceStandIns::mediaInfo);
        Robolectric.setupContentProvider(MediaStore.class, "media");
        // Starts denied; setCanWriteSettings(true) grants it.
        setCanWriteSettings(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static void setCanWriteSettings(boolean allowed) {
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        ((ShadowAppOpsManager) org.robolectric.shadow.api.Shadow.extract(appOps)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String name = nameOf(source);
        Integer duration;
        // containsKey rather than get != null, so a descriptor whose header failed is still found
        // and reported as unreadable instead of being opened as a path.
        if (FD_DURATIONS.containsKey(name)) {
            duration = FD_DURATIONS.get(name);
        } else if (name.startsWith("http://") || name.startsWith("https://")) {
            duration = durationOfUrl(name);
        } else {
            String path = name.startsWith("file://") ? Uri.parse(name).getPath() : name;
            try (InputStream in = new FileInputStream(new File(path))) {
                duration = durationOf(in);
            } catch (IOException e) {
                duration = null;
            }
        }
        if (duration == null) {
            // The source can't be read: the player fails as soon as it plays, as a device's does.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(0, 0);
            // Clearing the events drops the normal completion, so the only thing left to happen is
            // the error 1 ms into playback.
            info.events.clear();
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        }
        // No prepare delay, so a readable source prepares as soon as the looper runs.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 0);
        if (duration < 0) {
            info.events.clear(); // an endless stream never completes
            info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
        }
        return info;
    }

    private static String nameOf(DataSource source) {
        try {
            // Reads DataSource's private "dataSource" field; a missing field becomes an
            // IllegalStateException.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Integer durationOf(FileDescriptor fd, long offset) {
        try {
            // A positional read leaves the descriptor's own position alone. If fewer than 44 bytes
            // arrive, the rest of the buffer stays zero and the header check returns null.
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer header = ByteBuffer.allocate(44);
            channel.read(header, offset);
            return durationOf(new java.io.ByteArrayInputStream(header.array()));
        } catch (IOException e) {
            return null;
        }
    }

    private static Integer durationOfUrl(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(5000);
            // Asks for the 44 header bytes only; if the server sends the whole body, readFully
            // still stops after 44.
            connection.setRequestProperty("Range", "bytes=0-43");
            try (InputStream in = connection.getInputStream()) {
                return durationOf(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any failure, from an unreachable host to a body under 44 bytes, gives null and so a
            // failing player.
            return null;
        }
    }

    /** Milliseconds of PCM audio a WAV header announces; -1 for an endless stream (data size 0xFFFFFFFF). */
    private static Integer durationOf(InputStream in) throws IOException {
        byte[] bytes = new byte[44];
        // readFully throws EOFException on a stream shorter than 44 bytes.
        new DataInputStream(in).readFully(bytes);
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (header.getInt(0) != 0x46464952 || header.getInt(8) != 0x45564157) { // "RIFF", "WAVE"
            return null;
        }
        int byteRate = header.getInt(28);
        // The size is read unsigned. A byte rate of 176400 with a data size of 1764000 gives
        // 1764000 * 1000 / 176400 = 10000 ms, computed in long so sizes up to 4 GiB cannot
        // overflow.
        long dataSize = header.getInt(40) & 0xFFFFFFFFL;
        return dataSize == 0xFFFFFFFFL ? -1 : (int) (dataSize * 1000 / byteRate);
    }

    /** The media store: rows in memory, one table per path; "column=?" selections. */
    public static final class MediaStore extends ContentProvider {
        private final Map<String, List<ContentValues>> tables = new HashMap<>();
        /**
         * One counter serves every table, so ids start at 1 and are unique across the whole
         * provider.
         */
        private long nextId = 1;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Copies the values so the caller's object is not changed by the added _id.
            ContentValues row = new ContentValues(values);
            row.put("_id", nextId++);
            table(uri).add(row);
            return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<ContentValues> rows = matching(uri, selection, args);
            String[] columns = projection;
            // Without a projection, the columns are the union of keys over the matched rows in
            // first-seen order; a row lacking a column gets null there.
            if (columns == null) {
                Map<String, Boolean> all = new LinkedHashMap<>();
                for (ContentValues row : rows) {
                    for (String key : row.keySet()) {
                        all.put(key, true);
                    }
                }
                columns = all.keySet().toArray(new String[0]);
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            for (ContentValues row : rows) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = row.get(columns[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            List<ContentValues> rows = matching(uri, selection, args);
            for (ContentValues row : rows) {
                // Merges the new values into each matched row; when nothing matches, nothing is
                // updated and 0 is returned.
                row.putAll(values);
            }
            return rows.size();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            List<ContentValues> rows = matching(uri, selection, args);
            // Rows from insert carry distinct _id values, so removeAll drops just the matched
            // ones.
            table(uri).removeAll(rows);
            return rows.size();
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        private List<ContentValues> table(Uri uri) {
            String path = uri.getPath();
            if (!uri.getPathSegments().isEmpty() && uri.getLastPathSegment().matches("\\d+")) {
                path = path.substring(0, path.lastIndexOf('/'));
            }
            return tables.computeIfAbsent(path, key -> new ArrayList<>());
        }

        private List<ContentValues> matching(Uri uri, String selection, String[] args) {
            List<ContentValues> out = new ArrayList<>();
            String id = uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+") ? uri.getLastPathSegment() : null;
            for (ContentValues row : table(uri)) {
                if (id != null && !id.equals(row.getAsString("_id"))) {
                    continue;
                }
                if (selection != null && !selection.isEmpty()) {
                    // Only the form "column = ?" is understood: stripping "= ?" leaves the column
                    // name, and only args[0] is compared. "is_music = ?" with {"1"} keeps rows
                    // whose is_music reads as "1", and a selection with no args matches nothing.
                    String column = selection.replaceAll("\\s*=\\s*\\?\\s*$", "").trim();
                    if (args == null || args.length == 0 || !args[0].equals(row.getAsString(column))) {
                        continue;
                    }
                }
                out.add(row);
            }
            return out;
        }
    }
}
