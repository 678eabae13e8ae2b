/*
 * Runs the audio cache service end to end under Robolectric against a loopback HTTP server. The
 * server answers with a whole audio file, with an HTML page, or with a file it sends slowly. Each
 * test queues a download, takes the started FileDownloader intent and runs that service by hand,
 * then waits for the broadcasts it and the cache service send. Robolectric never runs started
 * services by itself, so started intents are pulled in order with nextStarted. setUp consumes the
 * loader intent first, so a test's first pull is its downloader. Broadcasts collect in received
 * and are looked up by action suffix. waitFor idles the main looper so main-thread callbacks and
 * deliveries run.
 */
package com.lorrerel.fahd_arif2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService with FileDownloader and AudioCacheSaver against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name matched here; broadcasts are compared against P plus a
     * suffix such as "AudioCache.broadcast.SAVED".
     */
    private static final String P = "com.lorrerel.fahd_arif2020.";
    private static final String KEY = "audio_cache.dat";
    /**
     * Shared by all three endpoints and refilled in setUp. At 70000 bytes the slow endpoint needs
     * (70000 - 1000) / 500 = 138 writes of 500 bytes, about 2.8 seconds with its 20 ms pauses.
     */
    private static final byte[] SONG = new byte[70000];

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Counted down once the cancel has been seen, so the slow handler sends its last 1000 bytes
     * only after the downloader has stopped. tearDown counts it down too, so no handler sits out
     * its 10 second wait.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private FileDownloader downloader;
    /**
     * Filled on the main looper as LocalBroadcastManager delivers, so entries appear only while a
     * test idles that looper, as waitFor does.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // (i * 31) kept in a byte repeats only every 256 bytes (i = 9 gives 279, stored as 23), so
        // a dropped or repeated 500-byte chunk changes what assertArrayEquals compares.
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) (i * 31);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port on the loopback address; it is read back for
        // base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets the slow handler block on the latch without holding up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        // Answers a name ending in .mp3 with an HTML body and content type, so only the content
        // type can make this download fail.
        server.createContext("/page.mp3", exchange -> {
            byte[] page = "<html><body>not audio</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            // trickles the body and holds back its last bytes until the test releases them.
            try (OutputStream out = exchange.getResponseBody()) {
                int sent = 0;
                // Stops 1000 bytes short of the declared length, so the client keeps waiting for
                // the rest and the download stays in progress.
                while (sent < SONG.length - 1000) {
                    out.write(SONG, sent, 500);
                    out.flush();
                    sent += 500;
                    Thread.sleep(20);
                }
                // Sends the rest after the release or after 10 seconds, whichever comes first; a
                // write to a closed connection ends in the catch.
                release.await(10, TimeUnit.SECONDS);
                out.write(SONG, sent, SONG.length - sent);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Registering null for KEY keeps a map from an earlier test out of this one; tearDown does
        // the same.
        AudioCacheService.registerCache(KEY, null);
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(P + "AudioCache.broadcast.DOWNLOADING");
        filter.addAction(P + "AudioCache.broadcast.ERROR");
        filter.addAction(P + "AudioCache.broadcast.SAVED");
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        // An intent with no category matches either way; adding the default category lets
        // broadcasts that carry it match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Only onCreate runs; the service gets no start command here.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setActiveCache(KEY);
        // the loader started for the (absent) map file is not run here.
        assertEquals(AudioCacheLoader.class.getName(), nextStarted().getComponent().getClassName());
    }

    @After
    public void tearDown() {
        // Released first, so a slow handler still waiting can finish before the server stops.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        AudioCacheService.registerCache(KEY, null);
    }

    @Test
    public void downloadsToTrackedFileAndSavesTheMap() throws Exception {
        String uri = base + "/song.mp3";
        // The call only queues: the item is QUEUED and a downloader intent waits for the test to
        // start it.
        assertTrue(service.download(uri, false, false, null));
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(uri).state);
        runDownloader(nextStarted());

        waitFor(() -> has("AudioCache.broadcast.DOWNLOADED"));
        String path = service.getCachedPath(uri);
        // The file takes the last path segment of the URL and sits directly in the cache
        // directory.
        assertEquals(service.getCacheDirectory() + "/song.mp3", path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // No file with a ".part" suffix may remain beside the target once DOWNLOADED has been
        // sent.
        assertFalse(new File(path + ".part").exists());
        assertTrue(service.isSaved(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertEquals(path, find("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));

        // the finished download saves the map; the saver writes it to the map file.
        Intent save = nextStarted();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        // The saver is built with the intent and its handler is called directly, so the write
        // happens on the test thread before SAVED is awaited.
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, save).create().get();
        saver.onHandleIntent(save);
        waitFor(() -> has("AudioCache.broadcast.SAVED"));
        AudioCacheMap saved;
        try (InputStream in = new FileInputStream(app.getFileStreamPath(KEY))) {
            // Reads the written map file back with the default cache size, so the checks below
            // test what was stored, not the in-memory map.
            saved = AudioCacheMap.readFrom(in, AudioCacheService.defaultCacheSize());
        }
        assertTrue(saved.isSaved(uri));
        assertEquals("song.mp3", saved.getFileName(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(uri));

        // asking again for a cached URI starts no download, and leaves the foreground again.
        assertTrue(service.downloadFile(uri));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesHtmlAnswer() throws Exception {
        String uri = base + "/page.mp3";
        assertTrue(service.download(uri, false, false, null));
        runDownloader(nextStarted());

        // The text/html answer fails the download; ERROR carries the URI and a message naming that
        // content type.
        waitFor(() -> has("AudioCache.broadcast.ERROR"));
        Intent error = find("AudioCache.broadcast.ERROR");
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        assertFalse(service.isSaved(uri));
        // The target name comes from getCacheFileName; neither that file nor its ".part" file may
        // exist after a refused answer.
        File target = new File(service.getCacheDirectory(), service.getCacheFileName(uri));
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    @Test
    public void cancelsRunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        assertTrue(service.download(uri, false, false, null));
        runDownloader(nextStarted());
        // DOWNLOADING arrives while the slow handler is still trickling, so the cancel lands
        // mid-transfer.
        waitFor(() -> has("AudioCache.broadcast.DOWNLOADING"));
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getCacheItem(uri).state);

        // cancelDownload starts a CANCEL intent for the downloader. The test takes it and delivers
        // it to the same downloader instance with start id 2.
        service.cancelDownload(uri);
        Intent cancel = nextStarted();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        downloader.onStartCommand(cancel, 0, 2);
        waitFor(() -> has("FileDownloader.broadcast.CANCELLED"));
        // The server is let go only after CANCELLED, so the remaining bytes cannot complete the
        // download first.
        release.countDown();

        // Idling delivers any broadcasts still queued before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(service.isSaved(uri));
        String path = service.getCachedPath(uri);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        // The server sent the rest after the release, yet no DOWNLOADED was broadcast.
        assertFalse(has("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void deletesCachedFile() throws Exception {
        String uri = base + "/song.mp3";
        // Marks an entry as saved and writes its file by hand, so deletion is tested without a
        // download.
        AudioCacheMap map = AudioCacheService.getCacheMap(KEY);
        map.setFileName(uri, "song.mp3");
        service.setSaved(uri, true);
        File file = new File(service.getCachedPath(uri));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(SONG);
        }

        // nothing is deleted while the storage is unavailable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With MEDIA_REMOVED, deleteCache returns false and leaves the file in place.
        assertFalse(service.deleteCache(uri));
        assertTrue(file.exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(service.deleteCache(uri));
        waitFor(() -> has("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isSaved(uri));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertEquals(file.getPath(), find("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        // an entry that is no longer saved is not deleted again.
        assertFalse(service.deleteCache(uri));

        // a delete that ends once the service is gone still clears the entry.
        service.setSaved(uri, true);
        Files.write(file.toPath(), SONG);
        assertTrue(service.deleteCache(uri));
        // The service is destroyed right after the delete starts; the check reads the map directly
        // because the service is gone.
        controller.destroy();
        waitFor(() -> !file.exists() && !map.isSaved(uri));
    }

    /**
     * Takes the next intent from Robolectric's queue of started services. Each call consumes one,
     * so calls must follow the order in which the service starts them.
     */
    private Intent nextStarted() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        return intent;
    }

    /**
     * Builds the downloader from the intent and delivers it with start id 1; the instance is kept
     * so a later CANCEL can reach it.
     */
    private void runDownloader(Intent intent) {
        assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
        downloader = Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1).get();
    }

    private boolean has(String suffix) {
        return find(suffix) != null;
    }

    /**
     * Returns the first intent whose action is exactly P plus suffix, or null if there is none.
     */
    private Intent find(String suffix) {
        for (Intent intent : received) {
            if ((P + suffix).equals(intent.getAction())) return intent;
        }
        return null;
    }

    /**
     * Polls every 10 ms for up to 10 seconds, idling the main looper each round so broadcasts sent
     * from worker threads reach received. Fails with "timed out" once the deadline passes.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
