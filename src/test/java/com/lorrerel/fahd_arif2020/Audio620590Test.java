package com.lorrerel.fahd_arif2020;

import static com.lorrerel.fahd_arif2020.ScreenTestSupport.dialog;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.modes;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.rewrite;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.savePlaylistWithAMissingAsset;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.savedPlaylist;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.sharedText;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.showsRow;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.soundFile;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.spinning;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.tint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import com.lorrerel.fahd_arif2020.ScreenTestSupport.Gate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Screen Audio620590 through the host, against the stand-in media server (localhost:8765). */
@RunWith(RobolectricTestRunner.class)
public class Audio620590Test {
    private static final String FILE = "Audio620590_playlist.json";
    private static final String ONLINE = "http://localhost:8765/audio/online_620590.wav";
    private static final String STREAM = "http://localhost:8765/stream";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * LocalBroadcastManager is a process-wide singleton: the one the previous test's screens and
     * services still listen on (they are never stopped) would act on this test's broadcasts.
     */
    @Before
    public void freshBroadcastManager() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    // ---- one test a job ----------------------------------------------------------------------------

    @Test
    public void firstOpenExpandsTheFeedAndSavesIt_anOpenWithinADayLoadsTheSavedFile() throws Exception {
        AppHost app = AppHost.launch().tapRow(4).waitSeconds(3);
        assertEquals(Audio620590.class, app.activity().getClass());
        assertTrue(app.screen(), showsRow(app, 0, "Bundled tone 620590") && showsRow(app, 2, "Live tone radio"));
        assertTrue(showsRow(app, 3, "Episode 1") && showsRow(app, 4, "Episode 2"));
        assertFalse(spinning(app));
        File saved = new File(context.getFilesDir(), FILE);
        assertTrue(saved.exists());
        app.back().back().waitSeconds(1);

        rewrite(saved, "Episode 1", "Saved episode");
        app = AppHost.open(Audio620590.class).waitSeconds(3);
        assertTrue(showsRow(app, 3, "Saved episode"));
    }

    @Test
    public void expansionSpinsWhileTheServerIsSilent_andFailsWithoutACrashWhenItIsGone() throws Exception {
        AppHost app;
        try (Gate gate = new Gate()) {
            app = AppHost.open(Audio620590.class).waitSeconds(1);
            assertTrue(app.screen(), spinning(app));
            gate.drop();
            app.waitSeconds(2);
        }
        assertFalse(spinning(app));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio620590_PlaylistManager.readStatus(app.activity()));
        assertFalse(app.screen().contains("row 0"));
        app.click("next");
        assertEquals("No playlist", app.lastToast());
    }

    @Test
    public void tappingARowPlaysItThroughTheServiceAndTheControlsFollow() {
        AppHost app = AppHost.open(Audio620590.class).waitSeconds(3).tapRow(0).waitSeconds(0.3);
        AudioService svc = app.service(AudioService.class);
        assertTrue(svc.isPlaying() && !svc.isStreaming());
        String screen = app.screen();
        assertTrue(screen, screen.contains("track_title: Bundled tone 620590") && screen.contains("time_total: 0:01")
                && screen.contains("/1000\n") && screen.contains("(pause)") && !screen.contains("(play)"));
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("Bundled tone 620590", n.extras.getString(Notification.EXTRA_TITLE));

        app.tapRow(1).waitSeconds(0.3);
        assertEquals(ONLINE, svc.getCurrentItem().uri);
        assertTrue(svc.isPlaying() && svc.isStreaming());
        assertTrue(app.screen().contains("track_title: Online tone 620590"));

        app.tapRow(2).waitSeconds(2);
        assertEquals(STREAM, svc.getCurrentItem().uri);
        assertTrue(svc.isPlaying());
        assertTrue(app.screen().contains("track_title: Live tone radio"));
    }

    @Test
    public void controlBarPlaysPausesStepsAndSeeks_menuStops() {
        AppHost app = AppHost.open(Audio620590.class).waitSeconds(3).tapRow(0).waitSeconds(0.2);
        AudioService svc = app.service(AudioService.class);
        app.click("pause");
        assertTrue(svc.isPaused() && app.screen().contains("(play)"));
        app.click("play");
        assertTrue(svc.isPlaying() && app.screen().contains("(pause)"));
        app.click("next").waitSeconds(0.2);
        assertEquals(ONLINE, svc.getCurrentItem().uri);
        assertTrue(app.screen().contains("track_title: Online tone 620590"));
        app.click("prev").waitSeconds(0.2);
        assertEquals("bundled_620590.wav", svc.getCurrentItem().uri);
        app.seek("seekbar", 600);
        assertTrue(svc.getPosition() >= 600);
        assertTrue(app.screen().contains("seek bar seekbar: 600/1000"));
        app.menu("Stop");
        assertTrue(svc.isStopped());
        assertTrue(app.screen().contains("(play)") && app.screen().contains("seek bar seekbar: 0/"));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptInTheSharedPreferences() {
        AppHost app = AppHost.open(Audio620590.class).waitSeconds(3);
        String offTint = tint(app, "indicator_shuffle");
        app.click("indicator_shuffle");
        assertEquals("Shuffle is on", app.lastToast());
        assertFalse(offTint.equals(tint(app, "indicator_shuffle")));
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        app.menu("Shuffle").menu("Off");
        assertEquals(offTint, tint(app, "indicator_shuffle"));
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

        app.click("indicator_repeat");
        assertEquals("Repeating current song", app.lastToast());
        app.click("indicator_repeat");
        assertEquals("Repeating all songs", app.lastToast());
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        app.click("indicator_repeat");
        assertEquals("Repeat is off", app.lastToast());
        app.menu("Repeat").menu("Current song");
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));

        app.back();
        app = AppHost.open(Audio620590.class).waitSeconds(3);
        assertTrue(app.optionsMenuTitles().containsAll(Arrays.asList("Off (checked)", "Current song (checked)")));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerAndKeepsTheModes() throws Exception {
        AppHost app = AppHost.open(Audio620590.class).waitSeconds(3);
        app.click("indicator_shuffle").menu("All songs");
        try (Gate gate = new Gate()) {
            app.menu("Refresh").waitSeconds(0.5);
            assertTrue(spinning(app));
            gate.relay();
            app.waitSeconds(2);
        }
        List<String> menu = app.optionsMenuTitles();
        assertFalse(spinning(app));
        assertTrue(menu.toString(), menu.contains("On (checked)") && menu.contains("All songs (checked)"));
        assertEquals(PlaylistStatus.SAVED, Audio620590_PlaylistManager.readStatus(app.activity()));
        Playlist list = Audio620590_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, list.size());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
    }

    @Test
    public void trackInfoShowsAFilesTagsAndALiveStreamsStatus() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(ONLINE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(ONLINE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        AppHost app = AppHost.open(Audio620590.class).waitSeconds(3).longPressRow(1, "Track info").waitSeconds(2);
        String dialog = dialog(app);
        assertTrue(dialog, dialog.contains("title_text: Online tone 620590") && dialog.contains("artist_text: Tone maker")
                && dialog.contains("album_text: Tones") && !dialog.contains("year_text")
                && dialog.contains("description_text: A short tone played"));
        app.dialogButton("OK").back();

        app = AppHost.open(Audio620590.class).waitSeconds(3);
        try (Gate gate = new Gate()) {
            app.longPressRow(2, "Track info");
            assertTrue(dialog(app), dialog(app).contains("Getting track info"));
            gate.relay();
            app.waitSeconds(2);
        }
        dialog = dialog(app);
        assertTrue(dialog, dialog.matches("(?s).*title_text: Live tone radio\\s+Tone \\d+ Hz.*")
                && dialog.contains("Status: online") && dialog.contains("Listeners: ")
                && dialog.contains("Bitrate: 128 kbps") && dialog.contains("description_text: A live stream"));
    }

    @Test
    public void setAsSoundGoesThroughBothPermissions_andALiveStreamIsRefused() {
        AppHost app = AppHost.open(Audio620590.class).waitSeconds(3).longPressRow(0, "Set as alarm sound");
        assertTrue(dialog(app).contains("allow this app to modify system settings"));
        app.dialogButton("OK").dialogButton("Allow").dialogButton("Allow").waitSeconds(2);
        assertEquals("bundled_620590.wav", soundFile(RingtoneManager.TYPE_ALARM));

        app.longPressRow(1, "Set as ringtone").waitSeconds(2);
        assertEquals("online_620590.wav", soundFile(RingtoneManager.TYPE_RINGTONE));

        app.longPressRow(2, "Set as notification sound").waitSeconds(1);
        assertEquals("A live stream cannot be set as notification sound.", app.lastToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareFromARowAndFromTheShareAction() {
        AppHost app = AppHost.open(Audio620590.class).waitSeconds(3).longPressRow(3, "Share");
        assertEquals("Listening to Episode 1 (Tone podcast 620590, 2020) http://localhost:8765/audio/episode_620590_1.wav",
                sharedText(app));
        app.menu("Share");
        assertEquals("Listening to Fahd Arif 2020", sharedText(app));
        app.tapRow(1).waitSeconds(0.3).menu("Share");
        assertEquals("Listening to Online tone 620590 " + ONLINE, sharedText(app));
    }

    @Test
    public void cacheItemsDownloadCancelPlayFromTheFileAndDelete() throws Exception {
        AppHost app = AppHost.open(Audio620590.class).waitSeconds(3).menu("Current song");
        try (Gate gate = new Gate()) {
            app.longPressRow(1, "Download").waitSeconds(0.5);
            assertTrue(app.contextMenu(1).contains("Cancel download"));
            app.longPressRow(1, "Cancel download").waitSeconds(0.5);
            assertTrue(app.contextMenu(1).contains("Download"));
        }
        app.longPressRow(1, "Download").waitSeconds(2);
        assertTrue(app.contextMenu(1).contains("Delete cached file"));
        app.longPressRow(1, "Play").waitSeconds(0.3);
        AudioService svc = app.service(AudioService.class);
        assertTrue(svc.isPlaying() && !svc.isStreaming());
        app.longPressRow(1, "Pause");
        assertTrue(svc.isPaused());
        app.longPressRow(1, "Reset position");
        assertEquals(0, svc.getPosition());
        app.longPressRow(1, "Stop");
        assertTrue(svc.isStopped());
        app.longPressRow(1, "Delete cached file").waitSeconds(1);
        assertFalse(app.contextMenu(1).contains("Delete cached file"));

        app.longPressRow(1, "Download and play").waitSeconds(1.5);
        assertEquals(ONLINE, svc.getCurrentItem().uri);
        assertTrue(svc.isPlaying() && !svc.isStreaming());
    }

    @Test
    public void rotationKeepsTheInfoDialogAndListPosition_leavingSavesThePlaylist() throws Exception {
        AppHost app = AppHost.open(Audio620590.class).waitSeconds(3);
        showsRow(app, 4, "Episode 2");
        app.tapRow(4).waitSeconds(0.3).longPressRow(3, "Track info").waitSeconds(1);
        int first = ((Audio620590) app.activity()).layoutManager.findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        app.rotate().waitSeconds(2);
        assertTrue(app.screen(), dialog(app).contains("title_text: Episode 1"));
        app.dialogButton("OK");
        assertTrue(app.screen(), app.screen().contains("row " + first + ": "));
        app.back().waitSeconds(1);
        assertEquals(4, savedPlaylist(FILE).getCurrentIndex());
    }

    // ---- branches and error paths the jobs rest on ------------------------------------------------

    @Test
    public void anUnreadableOrStaleSavedFileIsExpandedAgain() throws Exception {
        File saved = new File(context.getFilesDir(), FILE);
        Files.write(saved.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        AppHost app = AppHost.open(Audio620590.class).waitSeconds(3);
        assertTrue(showsRow(app, 3, "Episode 1"));
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("Episode 1"));
        app.back().waitSeconds(1);

        rewrite(saved, "Episode 1", "Old episode");
        rewrite(saved, "\"timestamp\":\\d+", "\"timestamp\":1000");
        app = AppHost.open(Audio620590.class).waitSeconds(3);
        assertTrue(showsRow(app, 3, "Episode 1"));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTheItemsText_aRequestWithoutItemClosesWithTheError() throws Exception {
        savePlaylistWithAMissingAsset("Audio620590/playlist_1068087_841869_620590", FILE);
        AppHost app = AppHost.open(Audio620590.class).waitSeconds(2);
        assertTrue(app.screen().contains("row 0: Lost tone"));
        app.longPressRow(0, "Track info").waitSeconds(0.5);
        assertTrue(dialog(app), dialog(app).contains("title_text: Lost tone") && dialog(app).contains("It is gone."));
        app.dialogButton("OK");

        app.activity().showDialog(3);
        app.settle();
        assertEquals("Unable to get track info", app.lastToast());
        assertNull(app.openDialog());
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsRemembered_andShownAtOnceNextTime() throws Exception {
        AppHost app = AppHost.open(Audio620590.class).waitSeconds(3);
        try (Gate gate = new Gate()) {
            gate.answerNotFound();
            app.longPressRow(2, "Track info").waitSeconds(2);
            String dialog = dialog(app);
            assertTrue(dialog, dialog.contains("title_text: Live tone radio\n") && !dialog.contains("Status")
                    && dialog.contains("description_text: A live stream"));
            app.dialogButton("OK");
            int requests = gate.requests.get();
            app.longPressRow(2, "Track info").waitSeconds(1);
            assertEquals(requests, gate.requests.get());
            assertTrue(dialog(app).contains("title_text: Live tone radio"));
        }
    }

    @Test
    public void refusedWriteSettingsOrStoragePermissionSetsNothing() {
        AppHost app = AppHost.open(Audio620590.class).waitSeconds(3);
        app.longPressRow(0, "Set as ringtone").dialogButton("Cancel");
        assertNull(app.lastStartedActivity());
        app.longPressRow(0, "Set as ringtone").dialogButton("OK").dialogButton("Deny").waitSeconds(1);
        app.longPressRow(0, "Set as ringtone").dialogButton("OK").dialogButton("Allow").dialogButton("Deny").waitSeconds(1);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertNull(app.service(SetRingtoneService.class));
    }
}
