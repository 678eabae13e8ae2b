package com.lorrerel.fahd_arif2020;

import static com.lorrerel.fahd_arif2020.ScreenTestSupport.dialog;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.modes;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.sharedText;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.soundFile;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.tint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.lorrerel.fahd_arif2020.ScreenTestSupport.Gate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** Screen Audio620589 (no podcast row) through the host, against the stand-in media server (localhost:8765). */
@RunWith(RobolectricTestRunner.class)
public class Audio620589Test {
    private static final String BUNDLED = "bundled_620589.wav";
    private static final String ONLINE = "http://localhost:8765/audio/online_620589.wav";
    private static final String STREAM = "http://localhost:8765/stream";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void storageMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    // ---- one test a job ----------------------------------------------------------------------------

    @Test
    public void opensFromTheLauncherWithItsRowsBuiltAtOnce() {
        AppHost app = AppHost.launch().tapRow(3);
        assertEquals(Audio620589.class, app.activity().getClass());
        String screen = app.screen();
        assertTrue(screen, screen.contains("== Audio 620589") && screen.contains("row 0: Bundled tone 620589")
                && screen.contains("row 1: Online tone 620589") && screen.contains("row 2: Live tone radio")
                && !screen.contains("row 3") && screen.contains("track_title: No track"));
        // Built from the arrays on the spot: the manager was never asked for a saved list.
        assertEquals(PlaylistStatus.UNKNOWN, Audio620589_PlaylistManager.getStatus(app.activity()));
    }

    @Test
    public void tappingARowPlaysTheBundledTheUrlAndTheLiveTrack() {
        AppHost app = AppHost.open(Audio620589.class).tapRow(0).waitSeconds(0.3);
        AudioService svc = app.service(AudioService.class);
        assertEquals(BUNDLED, svc.getCurrentItem().uri);
        assertTrue(svc.isPlaying() && !svc.isStreaming());
        String screen = app.screen();
        assertTrue(screen, screen.contains("track_title: Bundled tone 620589") && screen.contains("time_total: 0:01")
                && screen.contains("/1000") && screen.contains("(pause)") && !screen.contains("(play)")
                && screen.contains("row 0: [mark"));
        assertEquals("Bundled tone 620589", shadowOf(svc).getLastForegroundNotification().extras
                .getString(Notification.EXTRA_TITLE));

        app.tapRow(1).waitSeconds(0.3);
        assertEquals(ONLINE, svc.getCurrentItem().uri);
        assertTrue(svc.isPlaying() && svc.isStreaming());
        assertTrue(app.screen().contains("track_title: Online tone 620589"));

        app.tapRow(2).waitSeconds(2);
        assertEquals(STREAM, svc.getCurrentItem().uri);
        assertTrue(svc.isPlaying());
        assertTrue(app.screen().contains("track_title: Live tone radio"));
    }

    @Test
    public void controlBarPlaysPausesStepsAndSeeks_menuStops() {
        AppHost app = AppHost.open(Audio620589.class).tapRow(0).waitSeconds(0.2);
        AudioService svc = app.service(AudioService.class);
        app.click("pause");
        assertTrue(svc.isPaused() && app.screen().contains("(play)"));
        app.click("play");
        assertTrue(svc.isPlaying() && app.screen().contains("(pause)"));
        app.seek("seekbar", 600);
        assertTrue(svc.getPosition() >= 600);
        assertTrue(app.screen().contains("time_current: 0:00") && app.screen().contains("seek bar seekbar: 6"));
        app.click("next").waitSeconds(0.2);
        assertEquals(ONLINE, svc.getCurrentItem().uri);
        assertTrue(app.screen().contains("track_title: Online tone 620589"));
        app.click("prev").waitSeconds(0.2);
        assertEquals(BUNDLED, svc.getCurrentItem().uri);
        app.menu("Stop");
        assertTrue(svc.isStopped());
        assertTrue(app.screen().contains("(play)") && app.screen().contains("seek bar seekbar: 0/"));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptForAllScreens() {
        AppHost app = AppHost.open(Audio620589.class);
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
        app.menu("Repeat").menu("Current song");
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));

        // Modes another screen stored are the ones this screen starts with.
        modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        app = AppHost.open(Audio620589.class);
        assertTrue(app.optionsMenuTitles().containsAll(Arrays.asList("On (checked)", "All songs (checked)")));
    }

    @Test
    public void optionsMenuOffersNoRefresh_goToCurrentTrackSaysThereIsNone() {
        AppHost app = AppHost.open(Audio620589.class);
        assertEquals(Arrays.asList("Share", "Shuffle", "Off (checked)", "On", "Repeat", "Off (checked)", "Current song",
                "All songs", "Go to current track", "Stop"), app.optionsMenuTitles());
        app.menu("Go to current track");
        assertEquals("No current track", app.lastToast());
    }

    @Test
    public void trackInfoShowsTheProgressThenAFileTracksTagsAndDescription() {
        ShadowMediaMetadataRetriever.addMetadata(ONLINE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged tone");
        ShadowMediaMetadataRetriever.addMetadata(ONLINE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(ONLINE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        AppHost app = AppHost.open(Audio620589.class).longPressRow(1, "Track info").waitSeconds(1);
        assertTrue(shownProgress());
        String dialog = dialog(app);
        // This screen prefers the file's own title tag to the row's title.
        assertTrue(dialog, dialog.contains("title_text: Tagged tone") && dialog.contains("artist_text: Tone maker")
                && dialog.contains("year_text: 2020") && !dialog.contains("album_text")
                && dialog.contains("description_text: A short tone played from the media server."));
        app.dialogButton("OK");
        assertFalse(((Audio620589) app.activity()).showingTrackInfo);
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusFromIts7Html() {
        AppHost app = AppHost.open(Audio620589.class).longPressRow(2, "Track info").waitSeconds(1.5);
        assertTrue(shownProgress());
        String dialog = dialog(app);
        assertTrue(dialog, dialog.matches("(?s).*title_text: Live tone radio\\s+Tone \\d+ Hz.*")
                && dialog.contains("Status: online") && dialog.contains("Listeners: ")
                && dialog.contains("Bitrate: 128 kbps") && !dialog.contains("artist_text"));
    }

    @Test
    public void setAsSoundGoesThroughBothPermissions_aLiveStreamIsRefused() {
        AppHost app = AppHost.open(Audio620589.class).longPressRow(0, "Set as notification sound");
        assertTrue(dialog(app).contains("allow this app to modify system settings"));
        app.dialogButton("OK").dialogButton("Allow").dialogButton("Allow").waitSeconds(2);
        assertEquals(BUNDLED, soundFile(RingtoneManager.TYPE_NOTIFICATION));

        app.longPressRow(1, "Set as ringtone").waitSeconds(2);
        assertEquals("online_620589.wav", soundFile(RingtoneManager.TYPE_RINGTONE));

        app.longPressRow(2, "Set as alarm sound").waitSeconds(1);
        assertEquals("A live stream cannot be set as alarm sound.", app.lastToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareFromARowAndFromTheShareAction() {
        AppHost app = AppHost.open(Audio620589.class).longPressRow(1, "Share");
        assertEquals("Listening to Online tone 620589 " + ONLINE, sharedText(app));
        app.longPressRow(0, "Share");
        assertEquals("Listening to Bundled tone 620589", sharedText(app));
        app.menu("Share");
        assertEquals("Listening to Fahd Arif 2020", sharedText(app));
        app.tapRow(1).waitSeconds(0.2).menu("Share");
        assertEquals("Listening to Online tone 620589 " + ONLINE, sharedText(app));
    }

    @Test
    public void cacheItemsDownloadCancelPlayFromTheFileAndDelete() {
        AppHost app = AppHost.open(Audio620589.class).menu("Current song");
        assertFalse(app.contextMenu(2).contains("Download"));
        app.longPressRow(1, "Download");
        assertTrue(app.contextMenu(1).contains("Cancel download"));
        app.longPressRow(1, "Cancel download").waitSeconds(1);
        assertTrue(app.contextMenu(1).containsAll(Arrays.asList("Download and play", "Download")));

        app.longPressRow(1, "Download").waitSeconds(2);
        assertTrue(app.contextMenu(1).contains("Delete cached file"));
        app.longPressRow(1, "Play").waitSeconds(0.2);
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
    public void rotationKeepsTheInfoDialog_leavingSavesTheListPositionAndTrack() {
        AppHost app = AppHost.open(Audio620589.class).menu("Current song").tapRow(1).waitSeconds(0.2)
                .longPressRow(0, "Track info").waitSeconds(1);
        app.rotate().waitSeconds(1);
        assertTrue(app.screen(), dialog(app).contains("title_text: Bundled tone 620589"));
        app.dialogButton("OK");
        assertTrue(app.screen(), app.screen().contains("row 0: Bundled tone 620589"));
        app.back().waitSeconds(0.5);
        SharedPreferences saved = context.getSharedPreferences("Audio620589", Context.MODE_PRIVATE);
        assertEquals(0, saved.getInt("listIndex", -1));
        assertEquals(1, saved.getInt("currentTrack", -1));
        // No podcast row: the screen writes no playlist file.
        assertFalse(new File(context.getFilesDir(), "Audio620589_playlist.json").exists());
    }

    // ---- branches and error paths the jobs rest on ------------------------------------------------

    @Test
    public void whileTheManagerLoadsThereIsNoPlaylist_itsNotLoadedAnswerBuildsAndSavesOne() {
        context.getSharedPreferences("com.lorrerel.fahd_arif2020.Audio620589.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        AppHost app = AppHost.open(Audio620589.class);
        assertFalse(app.screen().contains("row 0"));
        app.click("prev");
        assertEquals("No playlist", app.lastToast());
        app.menu("Share");
        assertEquals("Listening to Fahd Arif 2020", sharedText(app));

        // The load the service asks for when it restores this list finds no saved file.
        context.startService(Audio620589_PlaylistManager.createLoadIntent(context, "Audio620589_playlist.json"));
        app.waitSeconds(1);
        assertTrue(app.screen(), app.screen().contains("row 2: Live tone radio"));
        assertEquals(PlaylistStatus.SAVED, Audio620589_PlaylistManager.getStatus(app.activity()));
        assertTrue(new File(context.getFilesDir(), "Audio620589_playlist.json").exists());
        app.tapRow(1).waitSeconds(0.2);
        assertEquals(ONLINE, app.service(AudioService.class).getCurrentItem().uri);
    }

    @Test
    public void aPausedServiceOnThisListIsTakenUpOnReopen() {
        AppHost app = AppHost.launch().tapRow(3).tapRow(0).waitSeconds(0.2).click("pause");
        app.back().tapRow(3);
        String screen = app.screen();
        assertTrue(screen, screen.contains("track_title: Bundled tone 620589") && screen.contains("(play)")
                && screen.contains("/1000") && !screen.contains("(disabled)"));
        AudioService svc = app.service(AudioService.class);
        app.click("play");
        assertTrue(svc.isPlaying() && svc.getPosition() > 0);
        assertEquals(BUNDLED, svc.getCurrentItem().uri);
    }

    @Test
    public void streamStatusThatCannotBeHad_showsNoStatusAndIsNotAskedAgain_noRequestClosesWithTheMessage()
            throws IOException {
        AppHost app = AppHost.open(Audio620589.class);
        // Dialog 3 prepared with no pending request (as after a restore once the request ended).
        app.activity().showDialog(3);
        app.settle();
        assertNull(app.openDialog());
        assertEquals("Unable to get track info", app.lastToast());

        try (Gate gate = new Gate()) {
            gate.answerNotFound();
            app.longPressRow(2, "Track info").waitSeconds(1);
            String dialog = dialog(app);
            assertTrue(dialog, dialog.contains("title_text: Live tone radio") && !dialog.contains("Status:")
                    && dialog.contains("description_text: A live stream from the media server."));
            app.dialogButton("OK").longPressRow(2, "Track info").waitSeconds(1);
            assertEquals("a refused 7.html is not asked for again", 1, gate.requests.get());
            assertTrue(dialog(app).contains("title_text: Live tone radio"));
        }
    }

    @Test
    public void refusedPermissionsNoStorageOrNoPhoneSetNothing() {
        AppHost app = AppHost.open(Audio620589.class);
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

    // ---- helpers -----------------------------------------------------------------------------------

    private static boolean shownProgress() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                return true;
            }
        }
        return false;
    }
}
