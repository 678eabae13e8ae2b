package com.lorrerel.fahd_arif2020;

import static com.lorrerel.fahd_arif2020.ScreenTestSupport.dialog;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.modes;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.savePlaylistWithAMissingAsset;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.sharedText;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.soundFile;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.tint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.lorrerel.fahd_arif2020.ScreenTestSupport.Gate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Screen Audio620592 (no podcast row) through the host, against the stand-in media server (localhost:8765). */
@RunWith(RobolectricTestRunner.class)
public class Audio620592Test {
    private static final String ID = "Audio620592/playlist_1068087_841869_620592";
    private static final String FILE = "Audio620592_playlist.json";
    private static final String ONLINE = "http://localhost:8765/audio/online_620592.wav";
    private static final String STREAM = "http://localhost:8765/stream";
    private final Context context = RuntimeEnvironment.getApplication();

    // ---- one test a job ----------------------------------------------------------------------------

    @Test
    public void opensFromTheLauncherWithItsRowsBuiltAtOnce() {
        AppHost app = AppHost.launch().tapRow(5);
        assertEquals(Audio620592.class, app.activity().getClass());
        String screen = app.screen();
        assertTrue(screen, screen.contains("== Audio 620592") && screen.contains("row 0: Bundled tone 620592")
                && screen.contains("row 1: Online tone 620592") && screen.contains("row 2: Live tone radio")
                && screen.contains("track_title: No track"));
        // Built from the arrays: the playlist manager was never asked.
        assertEquals(PlaylistStatus.UNKNOWN, Audio620592_PlaylistManager.readStatus(app.activity()));
    }

    @Test
    public void tappingARowPlaysItThroughTheServiceAndTheControlsFollow() {
        AppHost app = AppHost.open(Audio620592.class).tapRow(0).waitSeconds(0.5);
        AudioService svc = app.service(AudioService.class);
        assertTrue(svc.isPlaying() && !svc.isStreaming());
        String screen = app.screen();
        assertTrue(screen, screen.contains("track_title: Bundled tone 620592") && screen.contains("time_total: 0:01")
                && screen.contains("/1000") && screen.contains("(pause)") && !screen.contains("(play)"));
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("Bundled tone 620592", n.extras.getString(Notification.EXTRA_TITLE));

        app.tapRow(1).waitSeconds(0.5);
        assertEquals(ONLINE, svc.getCurrentItem().uri);
        assertTrue(svc.isPlaying() && svc.isStreaming());
        assertTrue(app.screen().contains("track_title: Online tone 620592"));

        app.tapRow(2).waitSeconds(2);
        assertEquals(STREAM, svc.getCurrentItem().uri);
        assertTrue(svc.isPlaying());
        assertTrue(app.screen().contains("track_title: Live tone radio"));
    }

    @Test
    public void controlBarPlaysPausesStepsAndSeeks_menuStops() {
        AppHost app = AppHost.open(Audio620592.class).tapRow(0).waitSeconds(0.3);
        AudioService svc = app.service(AudioService.class);
        app.click("pause");
        assertTrue(svc.isPaused() && app.screen().contains("(play)"));
        app.click("play");
        assertTrue(svc.isPlaying() && app.screen().contains("(pause)"));
        app.click("next").waitSeconds(0.3);
        assertEquals(ONLINE, svc.getCurrentItem().uri);
        assertTrue(app.screen().contains("track_title: Online tone 620592"));
        app.click("prev").waitSeconds(0.3);
        assertEquals("bundled_620592.wav", svc.getCurrentItem().uri);
        app.seek("seekbar", 600);
        assertTrue(svc.getPosition() >= 600);
        assertTrue(app.screen().contains("seek bar seekbar: 6"));
        app.menu("Stop");
        assertTrue(svc.isStopped());
        assertTrue(app.screen().contains("(play)") && app.screen().contains("seek bar seekbar: 0/"));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptInTheSharedPreferences() {
        AppHost app = AppHost.open(Audio620592.class);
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
        app.click("indicator_repeat");
        assertEquals("Repeat is off", app.lastToast());
        assertEquals(offTint, tint(app, "indicator_repeat"));
        app.menu("Repeat").menu("All songs");
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertFalse(offTint.equals(tint(app, "indicator_repeat")));

        // Another screen reads the same file.
        app.back();
        app = AppHost.open(Audio620586.class);
        assertTrue(app.optionsMenuTitles().containsAll(Arrays.asList("Off (checked)", "All songs (checked)")));
    }

    @Test
    public void noRefreshIsOffered_theOtherMenuItemsWork() {
        AppHost app = AppHost.open(Audio620592.class);
        List<String> menu = app.optionsMenuTitles();
        assertFalse(menu.toString(), menu.contains("Refresh"));
        assertTrue(menu.containsAll(Arrays.asList("Share", "Shuffle", "Repeat", "Go to current track", "Stop")));
        app.menu("Go to current track");
        assertEquals("No current track", app.lastToast());
        app.menu("Shuffle").menu("On");
        assertTrue(app.optionsMenuTitles().contains("On (checked)"));
        app.menu("Repeat").menu("Current song");
        assertTrue(app.optionsMenuTitles().contains("Current song (checked)"));
    }

    @Test
    public void trackInfoShowsTheProgressDialog_thenAFilesTagsOrALiveStreamsStatus() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(ONLINE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(ONLINE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        AppHost app = AppHost.open(Audio620592.class).longPressRow(1, "Track info").waitSeconds(1);
        String dialog = dialog(app);
        assertTrue(dialog, dialog.contains("title_text: Online tone 620592") && dialog.contains("artist_text: Tone maker")
                && dialog.contains("album_text: Tones") && !dialog.contains("year_text")
                && dialog.contains("description_text: A short tone played from the media server."));
        app.dialogButton("OK");
        assertNull(app.openDialog());

        try (Gate gate = new Gate()) {
            app.longPressRow(2, "Track info");
            assertTrue(dialog(app), dialog(app).contains("Getting track info"));
            gate.relay();
            app.waitSeconds(1);
        }
        dialog = dialog(app);
        assertTrue(dialog, dialog.matches("(?s).*title_text: Live tone radio\\s+Tone \\d+ Hz.*")
                && dialog.contains("Status: online") && dialog.contains("Listeners: ")
                && dialog.contains("Maximum listeners: 32") && dialog.contains("Bitrate: 128 kbps")
                && dialog.contains("description_text: A live stream from the media server."));
    }

    @Test
    public void setAsSoundGoesThroughBothPermissions_andALiveStreamIsRefused() {
        AppHost app = AppHost.open(Audio620592.class).longPressRow(0, "Set as notification sound");
        assertTrue(dialog(app).contains("allow this app to modify system settings"));
        app.dialogButton("OK").dialogButton("Allow").dialogButton("Allow").waitSeconds(2);
        assertEquals("bundled_620592.wav", soundFile(RingtoneManager.TYPE_NOTIFICATION));

        app.longPressRow(1, "Set as ringtone").waitSeconds(2);
        assertEquals("online_620592.wav", soundFile(RingtoneManager.TYPE_RINGTONE));

        app.longPressRow(2, "Set as alarm sound").waitSeconds(1);
        assertEquals("A live stream cannot be set as alarm sound.", app.lastToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareFromARowAndFromTheShareAction() {
        AppHost app = AppHost.open(Audio620592.class).longPressRow(1, "Share");
        assertEquals("Listening to Online tone 620592 " + ONLINE, sharedText(app));
        app.longPressRow(0, "Share");
        assertEquals("Listening to Bundled tone 620592", sharedText(app));
        app.menu("Share");
        assertEquals("Listening to Fahd Arif 2020", sharedText(app));
        app.tapRow(1).waitSeconds(0.3).menu("Share");
        assertEquals("Listening to Online tone 620592 " + ONLINE, sharedText(app));
    }

    @Test
    public void cacheItemsDownloadCancelPlayFromTheFileAndDelete() throws Exception {
        AppHost app = AppHost.open(Audio620592.class).menu("Current song").waitSeconds(0.5);
        assertFalse(app.contextMenu(2).contains("Download"));
        try (Gate gate = new Gate()) {
            app.longPressRow(1, "Download").waitSeconds(0.5);
            assertTrue(app.contextMenu(1).contains("Cancel download"));
            app.longPressRow(1, "Cancel download").waitSeconds(0.5);
            assertTrue(app.contextMenu(1).contains("Download"));
        }
        app.longPressRow(1, "Download").waitSeconds(2);
        assertTrue(app.contextMenu(1).contains("Delete cached file"));
        AudioService svc = app.longPressRow(1, "Play").waitSeconds(0.3).service(AudioService.class);
        assertTrue(svc.isPlaying() && !svc.isStreaming());
        app.longPressRow(1, "Pause");
        assertTrue(svc.isPaused());
        app.longPressRow(1, "Reset position");
        assertEquals(0, svc.getPosition());
        app.longPressRow(1, "Stop");
        assertTrue(svc.isStopped());
        app.longPressRow(1, "Delete cached file").waitSeconds(1);
        assertFalse(app.contextMenu(1).contains("Delete cached file"));

        // Download and play: the track starts once its file is there, and plays from that file.
        app.longPressRow(1, "Download and play").waitSeconds(1.5);
        assertEquals(ONLINE, svc.getCurrentItem().uri);
        assertTrue(svc.isPlaying() && !svc.isStreaming());
    }

    @Test
    public void rotationKeepsTheInfoDialog_leavingSavesTheListPositionAndTrack() {
        AppHost app = AppHost.open(Audio620592.class).tapRow(1).waitSeconds(0.2).click("pause")
                .longPressRow(0, "Track info").waitSeconds(1);
        app.rotate().waitSeconds(1);
        Audio620592 screen = (Audio620592) app.activity();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Bundled tone 620592", screen.infoTitle);
        assertTrue(app.screen(), dialog(app).contains("title_text: Bundled tone 620592"));
        assertEquals("the new screen shows it", screen, app.openDialog().getOwnerActivity());
        app.dialogButton("OK");
        assertTrue(app.screen(), app.screen().contains("row 0: Bundled tone 620592"));
        app.back().waitSeconds(0.5);
        SharedPreferences saved = context.getSharedPreferences("Audio620592", Context.MODE_PRIVATE);
        assertEquals(0, saved.getInt("listIndex", -1));
        assertEquals(1, saved.getInt("currentTrack", -1));
        assertEquals("Paused", saved.getString("playerState", null));
        // No podcast row: the screen writes no playlist file.
        assertFalse(new File(context.getFilesDir(), FILE).exists());
    }

    // ---- branches and error paths the jobs rest on ------------------------------------------------

    @Test
    public void whileTheManagerLoadsThereIsNoPlaylist_aFailedLoadBuildsAndSavesOne() {
        context.getSharedPreferences("com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        AppHost app = AppHost.open(Audio620592.class);
        assertFalse(app.screen().contains("row 0"));
        app.click("next");
        assertEquals("No playlist", app.lastToast());
        app.menu("Share");
        assertEquals("Listening to Fahd Arif 2020", sharedText(app));

        // The load finds no saved file: the screen has the arrays expanded and saved.
        context.startService(Audio620592_PlaylistManager.createLoadIntent(context, FILE));
        app.waitSeconds(2);
        assertTrue(app.screen(), app.screen().contains("row 2: Live tone radio"));
        assertEquals(PlaylistStatus.SAVED, Audio620592_PlaylistManager.readStatus(app.activity()));
        assertTrue(new File(context.getFilesDir(), FILE).exists());
    }

    @Test
    public void aLoadedListWithAMissingAssetShowsItsTextAndAPlaybackError_aRequestWithoutItemFails() throws Exception {
        AppHost app = AppHost.open(Audio620592.class);
        savePlaylistWithAMissingAsset(ID, FILE);
        context.startService(Audio620592_PlaylistManager.createLoadIntent(context, FILE));
        app.waitSeconds(1.5);
        assertTrue(app.screen(), app.screen().contains("row 0: Lost tone"));

        app.longPressRow(0, "Track info").waitSeconds(0.5);
        assertTrue(dialog(app), dialog(app).contains("title_text: Lost tone") && dialog(app).contains("It is gone."));
        app.dialogButton("OK").tapRow(0).waitSeconds(0.5);
        assertTrue(app.service(AudioService.class).isStopped());
        assertTrue(app.screen(), app.screen().contains("track_title: ") && app.screen().contains("missing.wav"));

        // Dialog 3 with no pending item (as after a recreate) closes with the error message.
        app.activity().showDialog(3);
        app.settle();
        assertEquals("Unable to get track info", app.lastToast());
        assertNull(app.openDialog());
    }

    @Test
    public void aStatusPageThatFailsIsRememberedAndNotAskedAgain() throws Exception {
        AppHost app = AppHost.open(Audio620592.class);
        Audio620592 screen = (Audio620592) app.activity();
        try (Gate gate = new Gate()) {
            gate.answerNotFound();
            app.longPressRow(2, "Track info").waitSeconds(1);
            assertTrue(dialog(app), dialog(app).contains("title_text: Live tone radio"));
            assertFalse(dialog(app).contains("Status:"));
            assertEquals(STREAM, screen.lastBadHtml);
            app.dialogButton("OK").longPressRow(2, "Track info").waitSeconds(1);
            assertEquals("the page is not fetched again", 1, gate.requests.get());
            assertTrue(screen.showingTrackInfo);
            assertEquals("", screen.infoShoutcast);
        }
    }

    @Test
    public void refusedPermissionsStorageOrPhoneSetNothing() {
        AppHost app = AppHost.open(Audio620592.class);
        app.longPressRow(0, "Set as ringtone").dialogButton("Cancel");
        assertNull(app.lastStartedActivity());
        app.longPressRow(0, "Set as ringtone").dialogButton("OK").dialogButton("Deny").waitSeconds(1);
        app.longPressRow(0, "Set as ringtone").dialogButton("OK").dialogButton("Allow").dialogButton("Deny")
                .waitSeconds(1);
        assertNull(app.service(SetRingtoneService.class));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        app.longPressRow(0, "Set as alarm sound").dialogButton("Allow").waitSeconds(1);
        assertEquals("Unable to set alarm sound: external storage is not available.", app.lastToast());
        assertNull(app.service(SetRingtoneService.class));

        shadowOf(context.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(app.contextMenu(0).contains("Set as ringtone"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
