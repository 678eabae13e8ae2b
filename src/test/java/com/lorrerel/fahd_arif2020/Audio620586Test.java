package com.lorrerel.fahd_arif2020;

import static com.lorrerel.fahd_arif2020.ScreenTestSupport.dialog;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.modes;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.sharedText;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.soundFile;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.tint;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.waitFor;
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

/** Screen Audio620586 (no podcast row) through the host, against the stand-in media server (localhost:8765). */
@RunWith(RobolectricTestRunner.class)
public class Audio620586Test {
    private static final String ONLINE = "http://localhost:8765/audio/online_620586.wav";
    private static final String STREAM = "http://localhost:8765/stream";
    private final Context context = RuntimeEnvironment.getApplication();

    // ---- one test a job ----------------------------------------------------------------------------

    @Test
    public void opensFromTheLauncherWithItsRowsBuiltAtOnce() {
        AppHost app = AppHost.launch().tapRow(1);
        assertEquals(Audio620586.class, app.activity().getClass());
        String screen = app.screen();
        assertTrue(screen, screen.contains("== Audio 620586") && screen.contains("row 0: Bundled tone 620586")
                && screen.contains("row 1: Online tone 620586") && screen.contains("row 2: Live tone radio")
                && screen.contains("track_title: No track"));
        // Built from the arrays on the spot: the manager was never asked for a saved list.
        assertEquals(PlaylistStatus.UNKNOWN, Audio620586_PlaylistManager.getStatus(app.activity()));
    }

    @Test
    public void tappingARowPlaysTheBundledTheUrlAndTheLiveTrack() {
        AppHost app = AppHost.open(Audio620586.class).tapRow(0).waitSeconds(0.3);
        AudioService svc = app.service(AudioService.class);
        assertTrue(svc.isPlaying() && !svc.isStreaming());
        String screen = app.screen();
        assertTrue(screen, screen.contains("track_title: Bundled tone 620586") && screen.contains("time_total: 0:01")
                && screen.contains("/1000") && screen.contains("(pause)") && !screen.contains("(play)"));
        assertEquals("Bundled tone 620586", shadowOf(svc).getLastForegroundNotification().extras
                .getString(Notification.EXTRA_TITLE));

        app.tapRow(1).waitSeconds(0.3);
        assertEquals(ONLINE, svc.getCurrentItem().uri);
        assertTrue(svc.isPlaying() && svc.isStreaming());
        assertTrue(app.screen().contains("track_title: Online tone 620586"));

        app.tapRow(2);
        waitFor(app, () -> svc.isPlaying() && svc.getCurrentItem().uri.equals(STREAM));
        app.waitSeconds(2);
        assertTrue("an endless stream plays on", svc.isPlaying());
        assertTrue(app.screen().contains("track_title: Live tone radio"));
    }

    @Test
    public void controlBarPlaysPausesStepsAndSeeks_menuStops() {
        AppHost app = AppHost.open(Audio620586.class).tapRow(0).waitSeconds(0.2);
        AudioService svc = app.service(AudioService.class);
        app.click("pause");
        assertTrue(svc.isPaused() && app.screen().contains("(play)"));
        app.click("play");
        assertTrue(svc.isPlaying() && app.screen().contains("(pause)"));
        app.seek("seekbar", 600);
        assertTrue(svc.getPosition() >= 600 && app.screen().contains("seek bar seekbar: 6"));
        app.click("next").waitSeconds(0.2);
        assertEquals(ONLINE, svc.getCurrentItem().uri);
        assertTrue(app.screen().contains("track_title: Online tone 620586"));
        app.click("prev").waitSeconds(0.2);
        assertEquals("bundled_620586.wav", svc.getCurrentItem().uri);
        app.menu("Stop");
        assertTrue(svc.isStopped());
        assertTrue(app.screen().contains("(play)") && app.screen().contains("seek bar seekbar: 0/"));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptForAllScreens() {
        AppHost app = AppHost.open(Audio620586.class);
        String off = tint(app, "indicator_shuffle");
        assertEquals(off, tint(app, "indicator_repeat"));
        app.click("indicator_shuffle");
        assertEquals("Shuffle is on", app.lastToast());
        assertFalse(off.equals(tint(app, "indicator_shuffle")));
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        app.menu("Shuffle").menu("Off");
        assertEquals(off, tint(app, "indicator_shuffle"));
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

        app.click("indicator_repeat");
        assertEquals("Repeating current song", app.lastToast());
        app.click("indicator_repeat");
        assertEquals("Repeating all songs", app.lastToast());
        app.click("indicator_repeat");
        assertEquals("Repeat is off", app.lastToast());
        assertEquals(off, tint(app, "indicator_repeat"));
        app.menu("Repeat").menu("All songs");
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));

        // A new screen starts with the stored modes.
        app = AppHost.launch().tapRow(1);
        assertTrue(app.optionsMenuTitles().containsAll(Arrays.asList("Off (checked)", "All songs (checked)")));
    }

    @Test
    public void optionsMenuOffersNoRefresh_goToCurrentTrackSaysThereIsNone() {
        AppHost app = AppHost.open(Audio620586.class);
        assertEquals(Arrays.asList("Share", "Shuffle", "Off (checked)", "On", "Repeat", "Off (checked)", "Current song",
                "All songs", "Go to current track", "Stop"), app.optionsMenuTitles());
        app.menu("Go to current track");
        assertEquals("No current track", app.lastToast());
    }

    @Test
    public void trackInfoShowsAFilesTagsAndALiveStreamsStatus() {
        ShadowMediaMetadataRetriever.addMetadata(ONLINE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(ONLINE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        AppHost app = AppHost.open(Audio620586.class).longPressRow(1, "Track info");
        waitFor(app, () -> dialog(app).contains("title_text"));
        String dialog = dialog(app);
        assertTrue(dialog, dialog.contains("title_text: Online tone 620586") && dialog.contains("artist_text: Tone maker")
                && dialog.contains("album_text: Tones") && !dialog.contains("year_text")
                && dialog.contains("description_text: A short tone played from the media server."));
        app.dialogButton("OK");
        assertNull(app.openDialog());

        app.longPressRow(2, "Track info");
        waitFor(app, () -> dialog(app).contains("Status:"));
        dialog = dialog(app);
        assertTrue(dialog, dialog.matches("(?s).*title_text: Live tone radio\\s+Tone \\d+ Hz.*")
                && dialog.contains("Status: online") && dialog.contains("Listeners: ")
                && dialog.contains("Bitrate: 128 kbps") && !dialog.contains("Getting track info"));
    }

    @Test
    public void setAsSoundGoesThroughBothPermissions_aLiveStreamIsRefused() {
        AppHost app = AppHost.open(Audio620586.class).longPressRow(0, "Set as notification sound");
        assertTrue(dialog(app).contains("allow this app to modify system settings"));
        app.dialogButton("OK").dialogButton("Allow").dialogButton("Allow");
        waitFor(app, () -> RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertEquals("bundled_620586.wav", soundFile(RingtoneManager.TYPE_NOTIFICATION));

        app.longPressRow(1, "Set as ringtone");
        waitFor(app, () -> RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE) != null);
        assertEquals("online_620586.wav", soundFile(RingtoneManager.TYPE_RINGTONE));

        app.longPressRow(2, "Set as alarm sound").waitSeconds(1);
        assertEquals("A live stream cannot be set as alarm sound.", app.lastToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareFromARowAndFromTheShareAction() {
        AppHost app = AppHost.open(Audio620586.class).longPressRow(1, "Share");
        assertEquals("Listening to Online tone 620586 " + ONLINE, sharedText(app));
        app.longPressRow(0, "Share");
        assertEquals("Listening to Bundled tone 620586", sharedText(app));
        app.menu("Share");
        assertEquals("Listening to Fahd Arif 2020", sharedText(app));
        app.tapRow(1).waitSeconds(0.2).menu("Share");
        assertEquals("Listening to Online tone 620586 " + ONLINE, sharedText(app));
    }

    @Test
    public void cacheItemsDownloadCancelPlayFromTheFileAndDelete() throws Exception {
        AppHost app = AppHost.open(Audio620586.class).menu("Current song");
        try (Gate hold = new Gate()) {
            app.longPressRow(1, "Download");
            waitFor(app, () -> app.contextMenu(1).contains("Cancel download"));
            app.longPressRow(1, "Cancel download");
        }
        waitFor(app, () -> app.contextMenu(1).contains("Download"));

        app.longPressRow(1, "Download");
        waitFor(app, () -> app.contextMenu(1).contains("Delete cached file"));
        app.longPressRow(1, "Play").waitSeconds(0.2);
        AudioService svc = app.service(AudioService.class);
        assertTrue(svc.isPlaying() && !svc.isStreaming());
        app.longPressRow(1, "Pause");
        assertTrue(svc.isPaused());
        app.longPressRow(1, "Reset position");
        assertEquals(0, svc.getPosition());
        app.longPressRow(1, "Stop");
        assertTrue(svc.isStopped());
        app.longPressRow(1, "Delete cached file");
        waitFor(app, () -> !app.contextMenu(1).contains("Delete cached file"));

        app.longPressRow(1, "Download and play");
        waitFor(app, () -> svc.isPlaying());
        assertEquals(ONLINE, svc.getCurrentItem().uri);
        assertFalse(svc.isStreaming());
    }

    @Test
    public void rotationKeepsTheInfoDialog_leavingSavesTheListPositionAndTrack() {
        AppHost app = AppHost.open(Audio620586.class).tapRow(1).waitSeconds(0.2).click("pause")
                .longPressRow(0, "Track info");
        waitFor(app, () -> dialog(app).contains("title_text"));
        app.rotate().waitSeconds(0.5);
        assertTrue(app.screen(), dialog(app).contains("title_text: Bundled tone 620586"));
        app.dialogButton("OK");
        assertTrue(app.screen(), app.screen().contains("row 0: Bundled tone 620586"));
        app.back().waitSeconds(0.5);
        SharedPreferences saved = context.getSharedPreferences("Audio620586", Context.MODE_PRIVATE);
        assertEquals(0, saved.getInt("listIndex", -1));
        assertEquals(1, saved.getInt("currentTrack", -1));
        // No podcast row: the screen writes no playlist file.
        assertFalse(new File(context.getFilesDir(), "Audio620586_playlist.json").exists());
    }

    // ---- branches and error paths the jobs rest on ------------------------------------------------

    @Test
    public void whileTheManagerLoadsThereIsNoPlaylist_itsNotLoadedAnswerBuildsAndSavesOne() {
        context.getSharedPreferences("com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        AppHost app = AppHost.open(Audio620586.class);
        assertFalse(app.screen().contains("row 0"));
        app.click("next");
        assertEquals("No playlist", app.lastToast());
        app.menu("Share");
        assertEquals("Listening to Fahd Arif 2020", sharedText(app));

        // The load the service asks for when it restores this list finds no saved file.
        context.startService(Audio620586_PlaylistManager.createLoadIntent(context, "Audio620586_playlist.json"));
        waitFor(app, () -> app.screen().contains("row 2: Live tone radio"));
        assertTrue(new File(context.getFilesDir(), "Audio620586_playlist.json").exists());
        assertFalse(app.optionsMenuTitles().contains("Refresh"));
    }

    @Test
    public void aPausedServiceOnThisListIsTakenUpOnReopen() {
        AppHost app = AppHost.launch().tapRow(1).tapRow(0).waitSeconds(0.2).click("pause");
        app.back().tapRow(1);
        String screen = app.screen();
        assertTrue(screen, screen.contains("track_title: Bundled tone 620586") && screen.contains("(play)")
                && screen.contains("/1000") && !screen.contains("(disabled)"));
        AudioService svc = app.service(AudioService.class);
        app.click("play");
        assertTrue(svc.isPlaying() && svc.getPosition() > 0);
        assertEquals("bundled_620586.wav", svc.getCurrentItem().uri);
    }

    @Test
    public void infoThatCannotBeHad_closesWithTheMessageOrShowsNoStatus() throws Exception {
        AppHost app = AppHost.open(Audio620586.class);
        // Dialog 3 prepared with no pending request (as after a restore once the request ended).
        app.activity().showDialog(3);
        app.settle();
        assertNull(app.openDialog());
        assertEquals("Unable to get track info", app.lastToast());

        try (Gate hold = new Gate()) {
            app.longPressRow(2, "Track info");
            assertTrue(dialog(app).contains("Getting track info"));
        }
        waitFor(app, () -> dialog(app).contains("title_text"));
        String dialog = dialog(app);
        assertTrue(dialog, dialog.contains("title_text: Live tone radio") && !dialog.contains("Status:")
                && dialog.contains("description_text: A live stream from the media server."));
    }

    @Test
    public void refusedPermissionsNoStorageOrNoPhoneSetNothing() {
        AppHost app = AppHost.open(Audio620586.class);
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
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));

        shadowOf(context.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(app.contextMenu(0).contains("Set as ringtone"));
    }
}
