/*
 * Tests AudioService playback against Robolectric's ShadowMediaPlayer. Every source reports
 * DURATION ms and takes PREPARE_MS to prepare. BAD_URL raises a media error 50 ms into playback,
 * and MISSING_URL makes setDataSource throw. Commands go in through onStartCommand, with the main
 * looper idled after each; advance moves the looper clock so prepare, completion and error events
 * fire. The recorder turns the service's local broadcasts into short strings, and take returns and
 * clears them, so each assertion sees only what one step sent. The tests cover play, pause, seek
 * and stop, cached copies, stepping through tracks, repeat modes, errors, and restoring a playlist
 * through a manager.
 */
package com.lorrerel.fahd_arif2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.lorrerel.fahd_arif2020.";
    /**
     * Nothing is served at these addresses; they only name data sources that the shadow player
     * matches in setUp.
     */
    private static final String BAD_URL = "http://localhost:8765/broken.mp3";
    private static final String MISSING_URL = "http://localhost:8765/missing.mp3";
    /**
     * Every source reports 10000 ms of audio and takes 100 ms to prepare, so advance(PREPARE_MS)
     * finishes preparing and PREPARE_MS + DURATION plays a track to its end.
     */
    private static final int DURATION = 10000;
    private static final int PREPARE_MS = 100;

    private final Application app = RuntimeEnvironment.getApplication();
    /** Broadcasts in order: "TRACK", "STATE:name", "TEXT:text", "POS:ms", "ERROR:message". */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips P + "broadcast." from the action; the default branch records the one
            // remaining filtered action, TRACK_CHANGED, as "TRACK".
            String action = intent.getAction().substring((P + "broadcast.").length());
            switch (action) {
                case "STATE_CHANGED":
                    events.add("STATE:" + intent.getStringExtra(P + "extra.STATE"));
                    break;
                case "NOW_PLAYING_TEXT_CHANGED":
                    events.add("TEXT:" + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
                    break;
                case "POSITION_CHANGED":
                    // -1 shows up if a position broadcast lacks the extra.
                    events.add("POS:" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
                    break;
                case "ERROR":
                    events.add("ERROR:" + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                    break;
                default:
                    events.add("TRACK");
            }
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE_MS);
        // The error fires 50 ms into playback with what 1 and extra -1004 (MEDIA_ERROR_UNKNOWN,
        // MEDIA_ERROR_IO), which the error test expects as "MediaPlayer error 1/-1004".
        failing.scheduleErrorAtOffset(50, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Only BAD_URL gets the failing info; every other source gets a fresh normal MediaInfo.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(BAD_URL))
                ? failing : new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE_MS));
        // setDataSource throws this IOException for MISSING_URL, so that track fails before it can
        // prepare.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MISSING_URL), new IOException("unreachable"));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Only onCreate runs; commands arrive later through command().
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private static Playlist urls(String id, String... files) {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
        }
        // The titles double as descriptions, and every type is null.
        return new Playlist.Builder(id, "List").addTracks(files, titles, titles, new String[files.length]).build();
    }

    private static Playlist threeUrls() {
        return urls("Audio620585/p", "http://localhost:8765/t0.mp3", "http://localhost:8765/t1.mp3",
                "http://localhost:8765/t2.mp3");
    }

    /**
     * Delivers the intent with flags 0 and start id 1, then runs tasks already due. idle() does
     * not move the clock, so a prepare is still pending afterwards.
     */
    private void command(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void command(String action) {
        command(new Intent(action));
    }

    private void play(int index) {
        command(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", index));
    }

    private void advance(int ms) {
        // Moves the main looper clock by ms, firing the prepare, seek, completion and error events
        // due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Returns the broadcasts recorded so far and forgets them. */
    private List<String> take() {
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    @Test
    public void playPauseResumeSeekAndStop() {
        Playlist p = threeUrls();
        service.setPlaylist(p);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        play(1);
        // Starting a track broadcasts the change, Preparing, and the title as now-playing text;
        // duration reads -1 until the track is prepared.
        assertEquals(Arrays.asList("TRACK", "STATE:Preparing", "TEXT:Track 1"), take());
        assertEquals(1, p.getCurrentIndex());
        assertSame(p.getItem(1), service.getCurrentItem());
        assertEquals(-1, service.getDuration());
        advance(PREPARE_MS);
        assertEquals(Arrays.asList("STATE:Playing"), take());
        assertTrue(service.isPlaying());
        // The service copies its state into the playlist.
        assertEquals(AudioService.PlaybackState.Playing, p.playbackState);
        assertEquals(DURATION, service.getDuration());
        assertTrue(service.isStreaming());
        assertEquals("Track 1", service.getNowPlayingText());

        command(service.getPauseAction());
        assertEquals(Arrays.asList("STATE:Paused"), take());
        assertTrue(service.isPaused());
        // Playing the paused index resumes it: only Playing is sent, with no new Preparing.
        play(1);
        assertEquals("the same track resumes", Arrays.asList("STATE:Playing"), take());

        service.seekTo(4000);
        // contains is used because position broadcasts other than the seek result may be recorded
        // in the same window.
        advance(10);
        assertTrue(take().contains("POS:4000"));

        command(service.getStopAction());
        assertEquals(Arrays.asList("STATE:Stopped"), take());
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        // Stop clears the item, empties the text and reports position -1.
        assertEquals("", service.getNowPlayingText());
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.PlaybackState.Stopped, p.playbackState);
    }

    @Test
    public void savedCachedCopyPlaysInsteadOfTheNetwork() throws IOException {
        Playlist p = threeUrls();
        // Registered under the name the service reads, and unregistered in finally so other tests
        // see no map.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        String saved = p.getItemUri(0);
        cache.setSaved(saved, true);
        cache.setFileName(saved, "t0.mp3");
        // An empty file is enough, since the player is only checked for the path it was given.
        File file = new File(cache.getPath(saved));
        file.getParentFile().mkdirs();
        file.createNewFile();
        // Saved under a file name that is never created, to show the service falls back to the
        // URL.
        cache.setSaved(p.getItemUri(1), true);
        cache.setFileName(p.getItemUri(1), "gone.mp3");
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            service.setPlaylist(p);
            play(0);
            assertFalse(service.isStreaming());
            assertEquals(DataSource.toDataSource(file.getAbsolutePath()),
                    shadowOf(mediaPlayerOf(service)).getDataSource());
            play(1);
            assertTrue("a saved entry without its file streams", service.isStreaming());
            assertEquals(DataSource.toDataSource(p.getItemUri(1)), shadowOf(mediaPlayerOf(service)).getDataSource());
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void previousAndNextStepThroughAssetUrlAndStream() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio620586/playlist";
        // The playlist comes from resource arrays; per the checks below, track 0 is an asset,
        // track 1 a URL and track 2 a live stream.
        Playlist p = builder.withResources(app, R.array.Audio620586_track_files, R.array.Audio620586_track_titles,
                R.array.Audio620586_track_descriptions, R.array.Audio620586_track_types).build();
        service.setPlaylist(p);

        play(0);
        advance(PREPARE_MS);
        assertTrue("the asset opens from the playlist's folder", service.isPlaying());
        assertFalse(service.isStreaming());

        command(service.getNextAction());
        assertEquals(1, p.getCurrentIndex());
        assertSame(p.getItem(1), service.getCurrentItem());
        advance(PREPARE_MS);
        assertTrue(service.isStreaming());
        command(service.getNextAction());
        advance(PREPARE_MS);
        assertTrue(service.getCurrentItem().source.isLiveStream());
        assertEquals("a live stream has no duration", -1, service.getDuration());
        // With the default OFF repeat mode, next on the last track keeps index 2.
        command(service.getNextAction());
        assertEquals("OFF holds the last track", 2, p.getCurrentIndex());

        take();
        command(service.getPrevAction());
        assertEquals(1, p.getCurrentIndex());
        // Previous moves back and starts preparing that track, sending the same three broadcasts a
        // play sends.
        assertEquals(Arrays.asList("TRACK", "STATE:Preparing", "TEXT:" + p.getItem(1).title), take());

        // A pause while preparing holds the track at Paused.
        command(service.getPauseAction());
        advance(PREPARE_MS);
        assertTrue(service.isPaused());
        assertFalse(shadowOf(mediaPlayerOf(service)).isReallyPlaying());
    }

    private static MediaPlayer mediaPlayerOf(AudioService service) {
        // Reads the private field "mediaPlayer" by reflection; renaming that field in AudioService
        // breaks these tests.
        return org.robolectric.util.ReflectionHelpers.getField(service, "mediaPlayer");
    }

    @Test
    public void endOfTrackAdvancesAsRepeatSays() {
        Playlist p = threeUrls();
        service.setPlaylist(p);
        play(1);
        // 100 ms to prepare plus 10000 ms of playback completes track 1; OFF then starts preparing
        // track 2.
        advance(PREPARE_MS + DURATION);
        assertEquals("OFF moves on", 2, p.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        advance(PREPARE_MS + DURATION);
        assertEquals("OFF stops after the last track", AudioService.PlaybackState.Stopped, service.getState());
        assertNull(service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
        play(2);
        advance(PREPARE_MS + DURATION);
        assertEquals("ALL_TRACKS wraps", 0, p.getCurrentIndex());

        // ONE_TRACK is set while track 0 still prepares. The next PREPARE_MS finishes preparing
        // and take drops those events; DURATION then plays the track to its end, which restarts
        // index 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        advance(PREPARE_MS);
        take();
        advance(DURATION);
        assertEquals(0, p.getCurrentIndex());
        assertEquals("ONE_TRACK plays it again", Arrays.asList("TRACK", "STATE:Preparing", "TEXT:Track 0"), take());
    }

    @Test
    public void failingDataSourceStopsThenReportsTheError() {
        Playlist p = urls("Audio620585/p", BAD_URL, MISSING_URL);
        service.setPlaylist(p);

        play(0);
        // 100 ms to prepare, then the error scheduled 50 ms into playback. Only the last two
        // events are compared, because Preparing and Playing come first.
        advance(PREPARE_MS + 100);
        List<String> seen = take();
        assertEquals(Arrays.asList("STATE:Stopped", "ERROR:MediaPlayer error 1/-1004"),
                seen.subList(seen.size() - 2, seen.size()));
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());

        play(1);
        // setDataSource throws at once, so within the command the service reports Stopped and the
        // exception message, with no Preparing.
        assertEquals(Arrays.asList("STATE:Stopped", "ERROR:unreachable"), take());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void playForAnotherPlaylistRestoresItThroughTheManager() {
        Playlist old = threeUrls();
        service.setPlaylist(old);
        play(0);
        advance(PREPARE_MS);
        take();

        // Addressed to the manager class by name and wrapped in a PendingIntent that the service
        // is given to send.
        Intent load = new Intent("LOAD").setClassName(app, P + "Audio620588_PlaylistManager");
        Intent restore = new Intent(service.getPlayAction())
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio620588/saved")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", "pm.")
                .putExtra(P + "extra.TITLE", "Saved title")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
        command(restore);
        // A play for an unknown playlist stops the current one and shows the given title. It
        // prepares with no playlist set until the manager answers; sending the PendingIntent
        // starts the LOAD service.
        assertEquals(Arrays.asList("STATE:Stopped", "STATE:Preparing", "TEXT:Saved title"), take());
        assertNull(service.getPlaylist());
        assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());

        // onPlaylistLoaded is static; a playlist whose id differs from the requested one is
        // ignored.
        AudioService.onPlaylistLoaded(urls("Audio620588/other", "http://h/x.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("another playlist is ignored", service.getPlaylist());
        Playlist saved = urls("Audio620588/saved", "http://h/0.mp3", "http://h/1.mp3", "http://h/2.mp3");
        AudioService.onPlaylistLoaded(saved);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(saved, service.getPlaylist());
        // The TRACK_INDEX from the restore intent selects track 2 of the loaded list.
        assertEquals(2, saved.getCurrentIndex());
        assertEquals(Arrays.asList("TRACK", "STATE:Preparing", "TEXT:Track 2"), take());
        advance(PREPARE_MS);
        assertTrue(service.isPlaying());

        // A playing service keeps its list when the manager expands it; a stopped one drops it.
        AudioService.onPlaylistExpanded(urls("Audio620588/saved"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(saved, service.getPlaylist());
        command(service.getStopAction());
        AudioService.onPlaylistExpanded(urls("Audio620588/saved"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getPlaylist());

        // A manager that cannot load the list ends the restore.
        command(restore);
        take();
        // The action carries the "pm." prefix passed as PLAYLIST_MANAGER_PREFIX.
        Intent notLoaded = new Intent("pm.broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).sendBroadcast(notLoaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("STATE:Stopped"), take());
        assertEquals("", service.getNowPlayingText());
        // Once the restore has ended, a late load is ignored.
        AudioService.onPlaylistLoaded(saved);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getPlaylist());
    }
}
