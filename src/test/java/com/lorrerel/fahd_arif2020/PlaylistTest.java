/*
 * Tests Playlist, its Builder and PlaylistStore under Robolectric: stepping under each repeat
 * mode, an in-place shuffle, building from parallel track arrays with their types, expanding a
 * podcast entry into its episodes, and saving and loading through the app's files. Feed tests run
 * against a loopback HttpServer that serveFeeds starts and keeps in a field, so tearDown can stop
 * it after each test. Tests that need no feed leave that field null. The store tests share the
 * Robolectric application context and its private files directory.
 */
package com.lorrerel.fahd_arif2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Three items, and the middle one has no enclosure. The expansion test expects only the two
     * with audio to become tracks, in feed order. Each takes the channel title as album, the
     * itunes:author as artist and the year of its pubDate. The enclosure URLs are only data and
     * point at a port nothing in this class serves.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Tone talk</title><itunes:author>Ann Host</itunes:author>"
            + "<image><url>http://localhost/i.png</url><title>Cover</title></image>"
            + "<item><title>Ep 1</title><description>First</description>"
            + "<pubDate>Mon, 06 Jan 2025 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://localhost:8765/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title><description>Text only</description></item>"
            + "<item><title>Ep 2</title><description>Second</description>"
            + "<pubDate>Tue, 31 Dec 2024 09:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://localhost:8765/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            // A zero delay stops the server at once, so the next test starts with nothing left
            // listening.
            server.stop(0);
        }
    }

    /**
     * Builds count tracks at distinct loopback URLs named "Track i", with the titles doubling as
     * descriptions and every type left null. The id is the only thing that differs between lists
     * the shuffle test expects isSamePlaylist to tell apart.
     */
    private static Playlist urls(String id, int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://localhost:8765/t" + i + ".mp3";
            titles[i] = "Track " + i;
        }
        return new Playlist.Builder(id, "List").addTracks(files, titles, titles, new String[count]).build();
    }

    /** Serves the feed at /feed.xml, a broken feed at /bad.xml, and 404 elsewhere; returns the base URL. */
    private String serveFeeds() throws IOException {
        // Port 0 lets the system pick a free port on the loopback address, so repeated runs do not
        // clash.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path but the two known ones gets a null body, which becomes an empty 404.
            String body = "/feed.xml".equals(path) ? FEED : "/bad.xml".equals(path) ? "<rss><channel></item></rss>" : null;
            byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 tells HttpServer there is no response body; a length of 0 would
            // instead mean a chunked body of unknown size.
            exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void stepsFollowRepeatMode() {
        Playlist p = urls("A/list", 3);
        assertEquals(-1, p.getCurrentIndex());
        // From -1 a manual advance lands on the first track, and previous from -1 does the same.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("no current track steps to the first", 0, p.getCurrentIndex());
        p.setCurrentIndex(-1);
        p.previous();
        assertEquals(0, p.getCurrentIndex());

        // OFF: the ends hold.
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        // From 0 the three steps go to 1, then 2, then hold at 2 because repeat is off.
        p.advance(Playlist.AdvanceReason.MANUAL);
        p.advance(Playlist.AdvanceReason.MANUAL);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.isPlayable(2));
        assertFalse(p.isPlayable(1));

        // ONE_TRACK does not hold a manual step.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(0);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From index 2 a step wraps to 0, and previous from 0 wraps back to 2.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        assertEquals("http://localhost:8765/t2.mp3", p.getItemUri(2));
        // Indexes past either end give null rather than throwing.
        assertNull(p.getItem(3));
        assertNull(p.getItemUri(-1));
    }

    @Test
    public void shuffleReordersTheListItselfAndKeepsTheCurrentTrack() {
        // Thirty tracks make a shuffle that leaves the order unchanged too unlikely to matter, so
        // the "order changed" check is stable. The copy built with the same id serves as the
        // unshuffled reference.
        Playlist p = urls("A/list", 30);
        Playlist original = urls("A/list", 30);
        p.setCurrentIndex(7);
        AudioItem current = p.getCurrentItem();
        p.shuffle();
        assertSame(current, p.getCurrentItem());
        assertEquals(30, p.size());
        assertFalse("order changed", p.hasSameTracks(original));
        assertTrue(p.hasSameTracks(p));
        // Every original URI must still be present, and indexOf is given an item object from the
        // other list yet must find the matching entry.
        for (int i = 0; i < 30; i++) {
            assertTrue(p.indexOfUri(original.getItemUri(i)) >= 0);
            assertEquals(original.getItemUri(i), p.getItemUri(p.indexOf(original.getItem(i))));
        }
        // The same id with reordered tracks still counts as the same playlist and another id does
        // not, while isEquivalent is expected to notice the reordering.
        assertTrue(p.isSamePlaylist(original));
        assertFalse(p.isSamePlaylist(urls("B/list", 30)));
        assertFalse(p.isEquivalent(original));
    }

    @Test
    public void buildReadsTrackArraysAndTypes() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio620585_track_types, R.array.Audio620585_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio620586_track_types, R.array.Audio620586_track_files));

        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = "Audio620586/playlist_1";
        builder.ownerClassName = "com.lorrerel.fahd_arif2020.Audio620586";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist p = builder.withResources(context, R.array.Audio620586_track_files, R.array.Audio620586_track_titles,
                R.array.Audio620586_track_descriptions, R.array.Audio620586_track_types).build();
        // The folder is the part of the id before the slash: "Audio620586/playlist_1" gives
        // "Audio620586".
        assertEquals("Audio620586", p.folder);
        assertEquals(3, p.size());
        assertTrue(p.getItem(0).isAsset());
        assertTrue(p.getItem(1).isDownloadable());
        assertTrue(p.getItem(2).source.isLiveStream());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, p.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
        // A freshly built list starts stopped with no current track, whatever repeat mode the
        // builder carried.
        assertEquals(AudioService.PlaybackState.Stopped, p.playbackState);
        assertEquals(-1, p.getCurrentIndex());

        // Types are read ignoring case; an unknown type follows the file.
        Playlist typed = new Playlist.Builder("plain", "t").addTracks(
                new String[]{"a.wav", "http://h/b", "c.wav", "http://h/d"}, new String[0], new String[0],
                new String[]{" URL ", "", "radio", "Stream"}).build();
        // The id "plain" has no slash, so no folder is derived.
        assertNull(typed.folder);
        assertEquals(AudioItem.SourceType.URL, typed.getItem(0).source);
        assertEquals(AudioItem.SourceType.URL, typed.getItem(1).source);
        assertEquals(AudioItem.SourceType.ASSET, typed.getItem(2).source);
        assertEquals(AudioItem.SourceType.STREAM, typed.getItem(3).source);
    }

    @Test
    public void podcastEntryExpandsIntoItsEpisodes() throws IOException {
        String base = serveFeeds();
        Playlist.Builder builder = new Playlist.Builder("Audio620585/p", "Pod");
        // The builder is pending until build has run and afterwards is neither pending nor
        // running, so the feed fetch here completes inside build.
        assertTrue(builder.isPending());
        Playlist p = builder.addTracks(new String[]{"a.wav", base + "/feed.xml", "http://h/c.mp3"},
                new String[]{"A", "Feed", "C"}, new String[]{"", "", ""},
                new String[]{"asset", "podcast", "url"}).build();
        assertFalse(builder.isPending());
        assertFalse(builder.isRunning());

        // Three entries become four: the podcast entry is replaced in place by its two audio
        // episodes, the text-only item is dropped, and its neighbours end up at positions 0 and 3.
        assertEquals(4, p.size());
        assertEquals("a.wav", p.getItemUri(0));
        assertEquals("http://h/c.mp3", p.getItemUri(3));
        AudioItem first = p.getItem(1);
        assertEquals("http://localhost:8765/ep1.mp3", first.uri);
        assertEquals(AudioItem.SourceType.URL, first.source);
        assertEquals("Ep 1", first.title);
        assertEquals("First", first.description);
        assertEquals("2025", first.year);
        assertEquals("Tone talk", first.album);
        assertEquals("Ann Host", first.artist);
        AudioItem second = p.getItem(2);
        assertEquals("http://localhost:8765/ep2.mp3", second.uri);
        assertEquals("2024", second.year);
        assertEquals("Tone talk", second.album);
    }

    @Test
    public void feedThatCannotBeReadFailsTheBuild() throws IOException {
        String base = serveFeeds();
        String[] one = {"x"};
        String[] podcast = {"podcast"};
        // A 404 and an unparsable feed both make build return null rather than a partial list.
        assertNull("HTTP 404", new Playlist.Builder("p", "t")
                .addTracks(new String[]{base + "/missing.xml"}, one, one, podcast).build());
        assertNull("broken XML", new Playlist.Builder("p", "t")
                .addTracks(new String[]{base + "/bad.xml"}, one, one, podcast).build());

        Playlist.Builder cancelled = new Playlist.Builder("p", "t")
                .addTracks(new String[]{base + "/feed.xml"}, one, one, podcast);
        // Cancelling before build is enough for build to return null and for the builder to report
        // cancelled.
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void storeRoundTripKeepsOrderModesAndIndex() throws IOException {
        // Three source types with some null titles and descriptions, so the round trip also has to
        // carry nulls.
        Playlist p = new Playlist.Builder("Audio620588/playlist_9", "Mine").addTracks(
                new String[]{"a.wav", "http://h/b.mp3", "http://h/live"}, new String[]{"A", "B", null},
                new String[]{"da", null, "dc"}, new String[]{"asset", "url", "stream"}).build();
        p.getItem(1).artist = "Art";
        p.getItem(1).album = "Alb";
        p.getItem(1).year = "1999";
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // The list is shuffled first and the current index then points at b wherever it landed, so
        // the saved index only matches if the shuffled order is stored too.
        p.shuffle();
        p.setCurrentIndex(p.indexOfUri("http://h/b.mp3"));
        p.playbackState = AudioService.PlaybackState.Playing;

        // The save time is taken inside save, so it must not come before this reading.
        long before = System.currentTimeMillis();
        Playlist.PlaylistStore writer = new Playlist.PlaylistStore(p);
        writer.save(context, "Audio620588_playlist.json");
        assertTrue(writer.timestamp >= before);

        Playlist.PlaylistStore reader = new Playlist.PlaylistStore();
        reader.load(context, "Audio620588_playlist.json");
        assertFalse(reader.hasError());
        // The timestamp is read back as written, not reset at load.
        assertEquals(writer.timestamp, reader.timestamp);
        Playlist loaded = reader.toPlaylist(context);
        assertNotSame(p, loaded);
        assertTrue(loaded.isSamePlaylist(p));
        assertTrue(loaded.hasSameTracks(p));
        assertEquals("Audio620588", loaded.folder);
        assertEquals("Mine", loaded.title);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        // The Playing state is not restored; the loaded list reads Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, loaded.playbackState);
        assertEquals(p.getCurrentIndex(), loaded.getCurrentIndex());
        AudioItem b = loaded.getCurrentItem();
        assertEquals("Art", b.artist);
        assertEquals("Alb", b.album);
        assertEquals("1999", b.year);
        assertNull(b.description);
        // Comparing item by item checks that the shuffled order, not the build order, came back.
        for (int i = 0; i < 3; i++) {
            assertEquals(p.getItem(i).source, loaded.getItem(i).source);
            assertEquals(p.getItem(i).title, loaded.getItem(i).title);
        }
    }

    @Test
    public void storeReportsMissingStaleUnreadableAndCancelledFiles() throws Exception {
        // A missing file is reported by this exception, not through hasError.
        try {
            new Playlist.PlaylistStore().load(context, "none.json");
            fail("a missing file must throw FileNotFoundException");
        } catch (FileNotFoundException expected) {
            // NOT_FOUND
        }

        // A stale file keeps its own save time, so the manager can see its age.
        new Playlist.PlaylistStore(urls("A/l", 2)).save(context, "old.json");
        // The saved JSON is edited so its timestamp lies well in the past. Load keeps that value
        // and still yields the two tracks.
        java.io.File file = context.getFileStreamPath("old.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        long old = System.currentTimeMillis() - 86400001L;
        json.put("timestamp", old);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistStore stale = new Playlist.PlaylistStore();
        stale.load(context, "old.json");
        assertEquals(old, stale.timestamp);
        assertEquals(2, stale.toPlaylist(context).size());

        // Truncated JSON in the app's private files makes load set an error instead of throwing,
        // and toPlaylist then gives null.
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{ not json".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistStore unreadable = new Playlist.PlaylistStore();
        unreadable.load(context, "bad.json");
        assertTrue(unreadable.hasError());
        assertNull(unreadable.toPlaylist(context));

        Playlist.PlaylistStore cancelled = new Playlist.PlaylistStore();
        // The state is set before load. A cancelled store stays cancelled and yields no playlist
        // even though the file is readable.
        cancelled.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        cancelled.load(context, "old.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.toPlaylist(context));
    }
}
