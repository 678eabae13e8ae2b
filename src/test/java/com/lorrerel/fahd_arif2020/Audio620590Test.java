/*
 * Drives the Audio620590 screen inside an AppHost under Robolectric; this screen builds its
 * playlist by expanding a feed from the media server and saves it to FILE, so most tests wait
 * about three seconds after opening before touching rows. The first group checks each user job,
 * often through a shared ScreenTestSupport check given this screen's rows, texts and status
 * reader; the second covers a stalled or vanished server, unreadable or stale saved files, a
 * missing asset and a failing status page. A Gate opened around a block lets a test make the
 * server hang, drop or answer not found and count requests.
 */
package com.lorrerel.fahd_arif2020;

import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkAnUnreadableListLoadedUnseenEndsInAnError;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkBundledTrackInfoWithoutAPlaylistShowsTheItem;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkCacheItemsDownloadCancelPlayFromTheFileAndDelete;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkControlBarPlaysPausesStepsThenSeeks_menuStops;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkRefreshExpandsAgainWithTheSpinnerAndKeepsTheModes;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkRefusedWriteSettingsOrStoragePermissionSetsNothing;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkRotationKeepsTheInfoDialogAndListPosition_leavingSavesThePlaylist;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkSetAsSoundThroughBothPermissions_aLiveStreamIsRefused;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkShareFromARowThenTheShareAction;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkShuffleAndRepeatAreStoredFromButtonsAndMenu;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkTappingTheUrlAndTheLiveRowPlaysThem;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkTheExpandedFeedIsSaved_aSecondOpenShowsTheFile;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkTrackInfoWithoutAPendingItemClosesWithTheMessage;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.dialog;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.liveStreamInfoAfterTheProgressDialog;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.openWhileTheManagerLoads;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.rewrite;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.savePlaylistWithAMissingAsset;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.showsRow;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.spinning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Screen Audio620590 through the host, against the stand-in media server (localhost:8765). */
@RunWith(RobolectricTestRunner.class)
public class Audio620590Test {
    /**
     * Name of the saved playlist in the app's files directory; the manager's load intent and the
     * rotation check use it too.
     */
    private static final String FILE = "Audio620590_playlist.json";
    /**
     * Row 1's address, and the key the shadow retriever's tags are registered under.
     */
    private static final String ONLINE = "http://localhost:8765/audio/online_620590.wav";
    private static final String STREAM = "http://localhost:8765/stream";
    /**
     * Application context used for the files directory and the manager's load intent.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * LocalBroadcastManager is a process-wide singleton: the one the previous test's screens and
     * services still listen on (they are never stopped) would act on this test's broadcasts.
     */
    @Before
    public void freshBroadcastManager() throws Exception {
        // mInstance is the field behind the singleton; reflection is needed because it is private.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is static, so the target is null; clearing it makes the next getInstance call
        // build a fresh manager with no old receivers.
        instance.set(null, null);
    }

    // ---- one test a job ----------------------------------------------------------------------------

    @Test
    public void firstOpenExpandsTheFeedAndSavesIt_anOpenWithinADayLoadsTheSavedFile() throws Exception {
        // Launcher row 4 opens this screen; three seconds cover the feed expansion.
        AppHost app = AppHost.launch().tapRow(4).waitSeconds(3);
        assertEquals(Audio620590.class, app.activity().getClass());
        assertTrue(app.screen(), showsRow(app, 0, "Bundled tone 620590") && showsRow(app, 2, "Live tone radio"));
        // The expanded rows must be in the saved file, and a second open must show them from it.
        checkTheExpandedFeedIsSaved_aSecondOpenShowsTheFile(app, Audio620590.class, new File(context.getFilesDir(), FILE));
    }

    @Test
    public void expansionSpinsWhileTheServerIsSilent_andFailsWithoutACrashWhenItIsGone() throws Exception {
        // Declared outside the try so the host can still be checked after the Gate is closed.
        AppHost app;
        try (Gate gate = new Gate()) {
            app = AppHost.open(Audio620590.class).waitSeconds(1);
            // While the server sends nothing, the screen shows its spinner.
            assertTrue(app.screen(), spinning(app));
            // Dropping the connection makes the expansion fail.
            gate.drop();
            app.waitSeconds(2);
        }
        assertFalse(spinning(app));
        // The manager records ERROR_EXPANDING, the spinner stops, and no rows are drawn.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio620590_PlaylistManager.readStatus(app.activity()));
        assertFalse(app.screen().contains("row 0"));
        app.click("next");
        // Controls still answer, but only with the no-playlist message.
        assertEquals("No playlist", app.lastToast());
    }

    @Test
    public void tappingARowPlaysItThroughTheServiceAndTheControlsFollow() {
        // Three seconds for expansion, then 0.3 s for playback to start.
        AppHost app = AppHost.open(Audio620590.class).waitSeconds(3).tapRow(0).waitSeconds(0.3);
        AudioService svc = app.service(AudioService.class);
        assertTrue(svc.isPlaying() && !svc.isStreaming());
        String screen = app.screen();
        assertTrue(screen, screen.contains("track_title: Bundled tone 620590") && screen.contains("time_total: 0:01")
                && screen.contains("/1000\n") && screen.contains("(pause)") && !screen.contains("(play)"));
        // The foreground notification carries the same title the screen shows.
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("Bundled tone 620590", n.extras.getString(Notification.EXTRA_TITLE));

        checkTappingTheUrlAndTheLiveRowPlaysThem(app, svc, ONLINE, "Online tone 620590", 0.3);
    }

    @Test
    public void controlBarPlaysPausesStepsAndSeeks_menuStops() {
        // After the row's 0.2 s wait, the check seeks to 600 and expects the seek bar to read
        // 600/1000.
        checkControlBarPlaysPausesStepsThenSeeks_menuStops(AppHost.open(Audio620590.class).waitSeconds(3).tapRow(0)
                .waitSeconds(0.2), ONLINE, "Online tone 620590", "bundled_620590.wav", 0.2, 600, "seek bar seekbar: 600/1000");
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptInTheSharedPreferences() {
        AppHost app = AppHost.open(Audio620590.class).waitSeconds(3);
        // The shared check changes both modes with the buttons and the menu and verifies they are
        // stored.
        checkShuffleAndRepeatAreStoredFromButtonsAndMenu(app);

        app.back();
        app = AppHost.open(Audio620590.class).waitSeconds(3);
        // A fresh screen opened after leaving shows the stored modes checked in its menu.
        assertTrue(app.optionsMenuTitles().containsAll(Arrays.asList("Off (checked)", "Current song (checked)")));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerAndKeepsTheModes() throws Exception {
        // Row 2 is handed to the check, with readers for the manager's status and current
        // playlist.
        checkRefreshExpandsAgainWithTheSpinnerAndKeepsTheModes(AppHost.open(Audio620590.class).waitSeconds(3), 2,
                Audio620590_PlaylistManager::readStatus, Audio620590_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void trackInfoShowsAFilesTagsAndALiveStreamsStatus() throws Exception {
        // Only artist and album are tagged, so no year line may appear.
        ShadowMediaMetadataRetriever.addMetadata(ONLINE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(ONLINE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        // Two seconds cover reading the tags after Track info is picked on row 1.
        AppHost app = AppHost.open(Audio620590.class).waitSeconds(3).longPressRow(1, "Track info").waitSeconds(2);
        String dialog = dialog(app);
        assertTrue(dialog, dialog.contains("title_text: Online tone 620590") && dialog.contains("artist_text: Tone maker")
                && dialog.contains("album_text: Tones") && !dialog.contains("year_text")
                && dialog.contains("description_text: A short tone played"));
        // Leave the screen so the live-stream info starts from a fresh one.
        app.dialogButton("OK").back();

        app = AppHost.open(Audio620590.class).waitSeconds(3);
        // The helper opens info for row 2 and returns the dialog text once the progress dialog is
        // gone.
        dialog = liveStreamInfoAfterTheProgressDialog(app, 2);
        // (?s) lets . match line breaks, so the title line may be followed by the current tone
        // with any number of hertz.
        assertTrue(dialog, dialog.matches("(?s).*title_text: Live tone radio\\s+Tone \\d+ Hz.*")
                && dialog.contains("Status: online") && dialog.contains("Listeners: ")
                && dialog.contains("Bitrate: 128 kbps") && dialog.contains("description_text: A live stream"));
    }

    @Test
    public void setAsSoundGoesThroughBothPermissions_andALiveStreamIsRefused() {
        // Bundled file, online file name, then two sound labels each with the RingtoneManager type
        // they must set.
        checkSetAsSoundThroughBothPermissions_aLiveStreamIsRefused(AppHost.open(Audio620590.class).waitSeconds(3),
                "bundled_620590.wav", "online_620590.wav", "alarm sound", RingtoneManager.TYPE_ALARM,
                "notification sound", RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void shareFromARowAndFromTheShareAction() {
        // Row 3 is a podcast episode whose share text carries its podcast name and address; row 1
        // is shared after a 0.3 s wait.
        checkShareFromARowThenTheShareAction(AppHost.open(Audio620590.class).waitSeconds(3), 3,
                "Listening to Episode 1 (Tone podcast 620590, 2020) http://localhost:8765/audio/episode_620590_1.wav",
                1, 0.3, "Listening to Online tone 620590 " + ONLINE);
    }

    @Test
    public void cacheItemsDownloadCancelPlayFromTheFileAndDelete() throws Exception {
        // Repeat is set to the current song before the cache steps run.
        checkCacheItemsDownloadCancelPlayFromTheFileAndDelete(
                AppHost.open(Audio620590.class).waitSeconds(3).menu("Current song"), ONLINE);
    }

    @Test
    public void rotationKeepsTheInfoDialogAndListPosition_leavingSavesThePlaylist() throws Exception {
        // The first fully visible row is how the check compares the list position before and after
        // rotation.
        checkRotationKeepsTheInfoDialogAndListPosition_leavingSavesThePlaylist(AppHost.open(Audio620590.class).waitSeconds(3),
                screen -> ((Audio620590) screen).layoutManager.findFirstCompletelyVisibleItemPosition(), FILE);
    }

    // ---- branches and error paths the jobs rest on ------------------------------------------------

    @Test
    public void anUnreadableListLoadedUnseenEndsInAnError_infoWithoutAPlaylistShowsTheItem() throws IOException {
        // After the error path the screen is left and given a second before the next open.
        checkAnUnreadableListLoadedUnseenEndsInAnError(4, FILE, Audio620590_PlaylistManager.createLoadIntent(context, FILE),
                Audio620590_PlaylistManager::readStatus).back().waitSeconds(1);
        // With the manager still loading, info for an item set in pendingTrackInfoItem is shown
        // without a playlist.
        checkBundledTrackInfoWithoutAPlaylistShowsTheItem(openWhileTheManagerLoads(Audio620590.class),
                (screen, item) -> ((Audio620590) screen).pendingTrackInfoItem = item);
    }

    @Test
    public void anUnreadableOrStaleSavedFileIsExpandedAgain() throws Exception {
        File saved = new File(context.getFilesDir(), FILE);
        // Text that cannot be read as a playlist.
        Files.write(saved.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        AppHost app = AppHost.open(Audio620590.class).waitSeconds(3);
        // An unreadable file is replaced by a fresh expansion, and the new rows are written back
        // to it.
        assertTrue(showsRow(app, 3, "Episode 1"));
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("Episode 1"));
        // Leave the screen before editing the file.
        app.back().waitSeconds(1);

        // The renamed episode marks whether the next open uses this file.
        rewrite(saved, "Episode 1", "Old episode");
        // A timestamp of 1000 makes the saved file old, so the next open expands the feed again
        // and shows "Episode 1" rather than "Old episode".
        rewrite(saved, "\"timestamp\":\\d+", "\"timestamp\":1000");
        app = AppHost.open(Audio620590.class).waitSeconds(3);
        assertTrue(showsRow(app, 3, "Episode 1"));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTheItemsText_aRequestWithoutItemClosesWithTheError() throws Exception {
        // Writes FILE with a row whose asset is not present.
        savePlaylistWithAMissingAsset("Audio620590/playlist_1068087_841869_620590", FILE);
        AppHost app = AppHost.open(Audio620590.class).waitSeconds(2);
        assertTrue(app.screen().contains("row 0: Lost tone"));
        app.longPressRow(0, "Track info").waitSeconds(0.5);
        // Track info for that row falls back to the item's own title and description.
        assertTrue(dialog(app), dialog(app).contains("title_text: Lost tone") && dialog(app).contains("It is gone."));
        app.dialogButton("OK");

        // A later info request with no pending item must close with the error message.
        checkTrackInfoWithoutAPendingItemClosesWithTheMessage(app);
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsRemembered_andShownAtOnceNextTime() throws Exception {
        // The feed is expanded before the Gate takes over the server.
        AppHost app = AppHost.open(Audio620590.class).waitSeconds(3);
        try (Gate gate = new Gate()) {
            gate.answerNotFound();
            app.longPressRow(2, "Track info").waitSeconds(2);
            String dialog = dialog(app);
            // The newline right after the title shows that no tone line follows, and no status
            // lines appear.
            assertTrue(dialog, dialog.contains("title_text: Live tone radio\n") && !dialog.contains("Status")
                    && dialog.contains("description_text: A live stream"));
            app.dialogButton("OK");
            // Request count after the failed fetch.
            int requests = gate.requests.get();
            app.longPressRow(2, "Track info").waitSeconds(1);
            // The second info open makes no new request: the failure is remembered and the dialog
            // shows at once.
            assertEquals(requests, gate.requests.get());
            assertTrue(dialog(app).contains("title_text: Live tone radio"));
        }
    }

    @Test
    public void refusedWriteSettingsOrStoragePermissionSetsNothing() {
        // The shared check is given the ringtone choice and the RingtoneManager type it would set.
        checkRefusedWriteSettingsOrStoragePermissionSetsNothing(AppHost.open(Audio620590.class).waitSeconds(3),
                "Set as ringtone", RingtoneManager.TYPE_RINGTONE);
    }
}
