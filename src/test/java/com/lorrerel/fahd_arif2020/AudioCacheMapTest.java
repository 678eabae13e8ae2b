/*
 * Tests AudioCacheMap, a bounded map from URI to cache entry. It covers status tracking and a
 * listener that hears only real state changes, file name and path resolution, a stream round trip
 * with merging, and eviction of the eldest entry, whose saved file is deleted through a callback.
 * The constructor takes the capacity and that delete callback.
 */
package com.lorrerel.fahd_arif2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String A = "http://localhost:8765/music/a.mp3";
    /**
     * B carries a query string, which stays part of the key.
     */
    private static final String B = "http://localhost:8765/music/b.mp3?x=1";

    @Test
    public void tracksEntriesAndReportsOnlyRealStateChanges() {
        // A capacity of 16 never evicts here, and no delete callback is given.
        AudioCacheMap map = new AudioCacheMap(16, null);
        final List<String> changes = new ArrayList<>();
        map.statusListener = (key, status) -> changes.add(key + "=" + status);

        assertFalse(map.isTracked(A));
        assertEquals(CacheItem.CacheState.NONE, map.getStatus(A));
        // setProgress ignores an untracked URI; setStatus and setSaved create the entry.
        map.setProgress(A, 5);
        assertFalse(map.isTracked(A));
        map.setStatus(A, CacheItem.CacheState.QUEUED);
        map.setSaved(B, true);
        assertTrue(map.isTracked(A));
        assertTrue(map.isSaved(B));
        assertFalse(map.isSaved(A));
        // An entry created by setSaved starts in state NONE.
        assertEquals(CacheItem.CacheState.NONE, map.getStatus(B));

        // a repeated state is not reported again; setProgressAndStatus reports like setStatus.
        map.setStatus(A, CacheItem.CacheState.QUEUED);
        map.setStatus(A, CacheItem.CacheState.DOWNLOADING);
        map.setProgressAndStatus(A, 42, CacheItem.CacheState.DOWNLOADING);
        map.setProgressAndStatus(B, 7, CacheItem.CacheState.PLAYING);
        // There are three reports. QUEUED for A is reported once, its repeat is skipped,
        // DOWNLOADING is reported, setProgressAndStatus with the same DOWNLOADING is skipped, and
        // PLAYING for B is reported. setSaved reported nothing.
        assertEquals(3, changes.size());
        assertEquals(A + "=QUEUED", changes.get(0));
        assertEquals(A + "=DOWNLOADING", changes.get(1));
        assertEquals(B + "=PLAYING", changes.get(2));

        // getItem is a snapshot that later changes do not touch.
        CacheItem item = map.getItem(A);
        map.setStatus(A, CacheItem.CacheState.ERROR);
        map.setProgress(A, 0);
        assertEquals(CacheItem.CacheState.DOWNLOADING, item.state);
        assertEquals(42, item.progress);
        // An untracked URI gives an item in state NONE, not null.
        assertEquals(CacheItem.CacheState.NONE, map.getItem("http://untracked/").state);

        // a null URI is untracked and ignored by setters.
        map.setStatus(null, CacheItem.CacheState.READY);
        assertFalse(map.isTracked(null));
    }

    @Test
    public void resolvesPathsByUriAndByFileName() throws Exception {
        AudioCacheMap map = new AudioCacheMap(16, null);
        // The cache folder sits under the app's external files folder.
        String dir = map.getDirectory();
        assertTrue(dir.endsWith("Android/data/com.lorrerel.fahd_arif2020/files/audio_cache"));

        // The name comes from the URI's last path segment.
        String name = map.newFileName(A);
        assertEquals("a.mp3", name);
        map.setFileName(A, name);
        assertEquals(dir + "/a.mp3", map.getPath(A));
        assertEquals("a.mp3", map.getFileName(A));
        // a bare file name (an item's path) resolves in the same folder.
        assertEquals(dir + "/a.mp3", map.getPath("a.mp3"));
        // an untracked URI and a tracked URI without a file give "".
        assertEquals("", map.getPath(B));
        // An entry without a file name still resolves to "".
        map.setStatus(B, CacheItem.CacheState.QUEUED);
        assertEquals("", map.getPath(B));

        // new names avoid the names in the map and the files in the folder.
        new File(dir).mkdirs();
        // a-2.mp3 exists on disk only.
        new FileOutputStream(new File(dir, "a-2.mp3")).close();
        assertEquals("a-1.mp3", map.newFileName("http://other/a.mp3"));
        map.setFileName("http://other/a.mp3", "a-1.mp3");
        // a.mp3 and a-1.mp3 are taken in the map and a-2.mp3 on disk, so the next free name is
        // a-3.mp3. The fragment is dropped before the name is built.
        assertEquals("a-3.mp3", map.newFileName("http://third/a.mp3#frag"));
        // The query is dropped, %20 becomes a space, and the space and "!" each become "_", giving
        // my_song_.ogg.
        assertEquals("my_song_.ogg", map.newFileName("http://h/my%20song!.ogg?q=2"));
        // An empty last segment falls back to "audio".
        assertEquals("audio", map.newFileName("http://h/"));
    }

    @Test
    public void persistsRoundTripAndMerges() throws Exception {
        AudioCacheMap map = new AudioCacheMap(16, null);
        map.setFileName(A, "a.mp3");
        map.setSaved(A, true);
        map.setProgressAndStatus(A, 1234, CacheItem.CacheState.DOWNLOADED);
        map.setStatus(B, CacheItem.CacheState.QUEUED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);

        // readFrom takes the capacity for the map it builds.
        AudioCacheMap read = AudioCacheMap.readFrom(new ByteArrayInputStream(out.toByteArray()), 16);
        CacheItem a = read.getItem(A);
        assertTrue(a.pinned);
        assertEquals("a.mp3", a.path);
        assertEquals(1234, a.progress);
        assertEquals(CacheItem.CacheState.DOWNLOADED, a.state);
        assertEquals(CacheItem.CacheState.QUEUED, read.getStatus(B));
        // B was never saved, so it reads back unsaved.
        assertFalse(read.isSaved(B));

        // an unknown state name reads as NONE.
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Hand-built stream in the field order readFrom expects: two ints, then URI, file name,
        // saved flag, state name and progress.
        DataOutputStream data = new DataOutputStream(raw);
        data.writeInt(1);
        data.writeInt(1);
        data.writeUTF(A);
        data.writeUTF("x.mp3");
        data.writeBoolean(true);
        data.writeUTF("SOMETHING_ELSE");
        data.writeInt(0);
        AudioCacheMap odd = AudioCacheMap.readFrom(new ByteArrayInputStream(raw.toByteArray()), 16);
        assertTrue(odd.isTracked(A));
        assertEquals(CacheItem.CacheState.NONE, odd.getStatus(A));

        // merge: the other (newer) map wins on equal URIs, the rest is kept.
        AudioCacheMap newer = new AudioCacheMap(16, null);
        newer.setStatus(B, CacheItem.CacheState.DOWNLOADING);
        newer.setStatus("http://c/c.mp3", CacheItem.CacheState.PLAYING);
        // mergeFrom overwrites B with the newer map's state, adds the c entry and keeps A.
        read.mergeFrom(newer);
        assertEquals(CacheItem.CacheState.DOWNLOADING, read.getStatus(B));
        assertEquals(CacheItem.CacheState.PLAYING, read.getStatus("http://c/c.mp3"));
        assertEquals("a.mp3", read.getFileName(A));
        // the merged entries are copies.
        newer.setStatus(B, CacheItem.CacheState.ERROR);
        // Changing B in the source map after the merge leaves the merged copy unchanged.
        assertNotEquals(CacheItem.CacheState.ERROR, read.getStatus(B));
    }

    @Test
    public void evictsEldestEntryAndDeletesItsSavedFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // A capacity of 2 forces eviction, and the callback records the key and whether the delete
        // succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        File fileA = new File(dir, "a.mp3");
        new FileOutputStream(fileA).close();
        map.setFileName(A, "a.mp3");
        map.setSaved(A, true);
        map.setStatus(B, CacheItem.CacheState.QUEUED);
        // a read counts as a use: A becomes the youngest, so B is evicted first (no file).
        map.getStatus(A);
        // The third entry exceeds the capacity. B is the least recently used, so it goes and A
        // stays.
        map.setStatus("http://c/c.mp3", CacheItem.CacheState.QUEUED);
        assertFalse(map.isTracked(B));
        assertTrue(map.isTracked(A));
        // The fourth entry evicts A, whose saved file must be deleted.
        map.setStatus("http://d/d.mp3", CacheItem.CacheState.QUEUED);
        assertFalse(map.isTracked(A));
        // The deletion is reported later, so the main looper is idled for up to five seconds until
        // the callback runs.
        long end = System.currentTimeMillis() + 5000;
        while (deleted.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, deleted.size());
        assertEquals(A + " true", deleted.get(0));
        assertFalse(fileA.exists());
    }
}
