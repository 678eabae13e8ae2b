/*
 * Drives screen Audio620585 through AppHost as a user would: launching, tapping and long-pressing
 * rows, pressing control-bar buttons and menu items, rotating and going back. It then reads the
 * screen dump, AudioService's state, toasts, dialogs and the saved playlist file. Most jobs go to
 * shared checks in ScreenTestSupport, with this screen's file name, URL, titles and playlist
 * manager methods as arguments. The list comes from a feed that is expanded and saved to the app's
 * files directory, so most tests wait a few seconds after opening before acting. A Gate, closed by
 * try-with-resources, holds server answers so the spinner and failure paths can be seen.
 */
package com.lorrerel.fahd_arif2020;

import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkAMissingAssetsInfoAndPlaybackError_aRequestWithoutItemFails;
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
import android.os.Environment;

import com.lorrerel.fahd_arif2020.ScreenTestSupport.Gate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Screen Audio620585 through the host, against the stand-in media server (localhost:8765). */
@RunWith(RobolectricTestRunner.class)
public class Audio620585Test {
    /**
     * Name of the saved playlist in the app's files directory. Tests below rewrite or overwrite it
     * to force a new expansion.
     */
    private static final String FILE = "Audio620585_playlist.json";
    /**
     * The URL row's item. It also keys the registered metadata and appears in the text the URL row
     * shares.
     */
    private static final String ONLINE = "http://localhost:8765/audio/online_620585.wav";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void storageMounted() {
        // Robolectric's environment reports external storage as mounted for every test here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    // ---- one test a job ----------------------------------------------------------------------------

    @Test
    public void firstOpenExpandsTheFeedAndSavesIt_anOpenWithinADayLoadsTheSavedFile() throws Exception {
        // Row 0 of the launcher opens Audio620585, as the next assertion checks. The three-second
        // wait lets the first expansion finish.
        AppHost app = AppHost.launch().waitSeconds(1).tapRow(0).waitSeconds(3);
        assertEquals(Audio620585.class, app.activity().getClass());
        assertTrue(app.screen(), app.screen().contains("row 0: Bundled tone 620585"));
        File saved = new File(context.getFilesDir(), FILE);
        // The shared check reopens the screen and returns a new host, so app is replaced before
        // going back.
        app = checkTheExpandedFeedIsSaved_aSecondOpenShowsTheFile(app, Audio620585.class, saved);
        app.back().waitSeconds(1);

        // A file older than a day, or one that can't be read, is expanded again.
        rewrite(saved, "\"timestamp\":\\d+", "\"timestamp\":1000");
        // The timestamp was just set to 1000, far older than a day, so this open expands the feed
        // again. Episode 1 at row 3 shows that the feed rows came back.
        app = AppHost.open(Audio620585.class).waitSeconds(3);
        assertTrue(showsRow(app, 3, "Episode 1"));
        app.back().waitSeconds(1);
        // Content that is no playlist at all must also fall back to expansion, which Episode 2 at
        // row 4 confirms.
        Files.write(saved.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        app = AppHost.open(Audio620585.class).waitSeconds(3);
        assertTrue(showsRow(app, 4, "Episode 2"));
    }

    @Test
    public void expansionSpinsWhileTheServerIsSilent_andFailsWithoutACrashWhenItIsGone() throws Exception {
        AppHost app;
        // While this gate is open the expansion is seen spinning. drop() then makes the held
        // request fail, and the block's end closes the gate.
        try (Gate gate = new Gate()) {
            app = AppHost.open(Audio620585.class).waitSeconds(1);
            assertTrue(spinning(app));
            gate.drop();
            app.waitSeconds(1);
        }
        // After the failure the spinner is gone and the manager's stored status reads
        // ERROR_EXPANDING, with no crash on the way.
        assertFalse(spinning(app));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio620585_PlaylistManager.readStatus(app.activity()));
        // With no playlist, the control bar says so.
        app.click("next");
        assertEquals("No playlist", app.lastToast());
    }

    @Test
    public void tappingARowPlaysItThroughTheServiceAndTheControlsFollow() {
        // Half a second after the tap is enough for the service to start the bundled track.
        AppHost app = AppHost.open(Audio620585.class).waitSeconds(3).tapRow(0).waitSeconds(0.5);
        AudioService svc = app.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, svc.getState());
        String screen = app.screen();
        // The one-second bundled tone shows 0:01 total, and the pause button in place of play
        // marks it as playing.
        assertTrue(screen, screen.contains("track_title: Bundled tone 620585") && screen.contains("time_total: 0:01")
                && screen.contains("seek bar seekbar: ") && screen.contains("/1000") && screen.contains("(pause)"));
        // A bundled asset is not streamed, unlike the URL row the shared check plays next.
        assertFalse(svc.isStreaming());
        // The service runs in the foreground, and its notification title follows the current
        // track.
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("Bundled tone 620585", n.extras.getString(Notification.EXTRA_TITLE));

        checkTappingTheUrlAndTheLiveRowPlaysThem(app, svc, ONLINE, "Online tone 620585", 0.5);
    }

    @Test
    public void controlBarPlaysPausesStepsAndSeeks_menuStops() {
        checkControlBarPlaysPausesStepsThenSeeks_menuStops(AppHost.open(Audio620585.class).waitSeconds(3).tapRow(0)
                .waitSeconds(0.3), ONLINE, "Online tone 620585", "bundled_620585.wav", 0.3, 600, "seek bar seekbar: 6");
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreSharedPreferences() {
        AppHost app = AppHost.open(Audio620585.class).waitSeconds(3);
        // The shared check leaves repeat on the current song, which the menu then shows as
        // checked.
        checkShuffleAndRepeatAreStoredFromButtonsAndMenu(app);
        assertTrue(app.optionsMenuTitles().contains("Current song (checked)"));

        // The other screens read the same file: a new screen starts with these modes.
        app.back();
        // Reopening starts a new activity, so the checked items below come from what was stored.
        app = AppHost.open(Audio620585.class).waitSeconds(3);
        assertTrue(app.optionsMenuTitles().containsAll(java.util.Arrays.asList("Off (checked)", "Current song (checked)")));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerAndKeepsTheModes() throws Exception {
        // The two method references let the shared check read this screen's manager status and
        // current playlist without naming the manager class.
        checkRefreshExpandsAgainWithTheSpinnerAndKeepsTheModes(AppHost.open(Audio620585.class).waitSeconds(3), 1.5,
                Audio620585_PlaylistManager::readStatus, Audio620585_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void trackInfoShowsAFilesTagsAndALiveStreamsStatus() throws Exception {
        // Robolectric's metadata retriever answers for this URL with the registered tags. No album
        // is registered, so the dialog must leave the album line out.
        ShadowMediaMetadataRetriever.addMetadata(ONLINE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(ONLINE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        AppHost app = AppHost.open(Audio620585.class).waitSeconds(3).longPressRow(1, "Track info").waitSeconds(1);
        String dialog = dialog(app);
        assertTrue(dialog, dialog.contains("title_text: Online tone 620585") && dialog.contains("artist_text: Tone maker")
                && dialog.contains("year_text: 2020") && dialog.contains("description_text: A short tone played")
                && !dialog.contains("album_text"));
        app.dialogButton("OK");

        // The helper waits through the progress dialog and returns the text of the final
        // live-stream info dialog.
        dialog = liveStreamInfoAfterTheProgressDialog(app, 1);
        assertTrue(dialog, dialog.contains("title_text: Live tone radio") && dialog.contains("Status: online")
                && dialog.contains("Listeners: ") && dialog.contains("Bitrate: 128 kbps")
                && dialog.matches("(?s).*title_text: Live tone radio\\s+Tone \\d+ Hz.*"));
    }

    @Test
    public void setAsSoundGoesThroughBothPermissions_andALiveStreamIsRefused() {
        // Each sound type is paired with the file name expected to back it once set.
        checkSetAsSoundThroughBothPermissions_aLiveStreamIsRefused(AppHost.open(Audio620585.class).waitSeconds(3),
                "bundled_620585.wav", "online_620585.wav", "alarm sound", RingtoneManager.TYPE_ALARM,
                "notification sound", RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void shareFromARowAndFromTheShareAction() {
        // Only the URL row's share text carries its URL; the bundled row's text is the title
        // alone.
        checkShareFromARowThenTheShareAction(AppHost.open(Audio620585.class).waitSeconds(3),
                1, "Listening to Online tone 620585 " + ONLINE, 0, 0.3, "Listening to Bundled tone 620585");
    }

    @Test
    public void cacheItemsDownloadPlayFromTheFileAndDelete() throws Exception {
        // Repeat is set to the current song before the cache items are tried.
        checkCacheItemsDownloadCancelPlayFromTheFileAndDelete(
                AppHost.open(Audio620585.class).waitSeconds(3).menu("Current song"), ONLINE);
    }

    @Test
    public void rotationKeepsTheInfoDialogAndListPosition_leavingSavesThePlaylist() throws Exception {
        // The lambda reads the first fully visible row from the screen's own layout manager, so
        // the shared check can compare it after rotation.
        checkRotationKeepsTheInfoDialogAndListPosition_leavingSavesThePlaylist(AppHost.open(Audio620585.class).waitSeconds(3),
                screen -> ((Audio620585) screen).layoutManager.findFirstCompletelyVisibleItemPosition(), FILE);
    }

    // ---- branches and error paths the jobs rest on ------------------------------------------------

    @Test
    public void anUnreadableListLoadedUnseenEndsInAnError_infoWithoutAPlaylistShowsTheItem() throws IOException {
        // The returned host is backed out of, so the second check starts from a fresh open of the
        // screen.
        checkAnUnreadableListLoadedUnseenEndsInAnError(0, FILE, Audio620585_PlaylistManager.createLoadIntent(context, FILE),
                Audio620585_PlaylistManager::readStatus).back().waitSeconds(1);
        // The lambda is how the shared check stores the item in this screen's pending track-info
        // field, gettingTrackInfoItem.
        checkBundledTrackInfoWithoutAPlaylistShowsTheItem(openWhileTheManagerLoads(Audio620585.class),
                (screen, item) -> ((Audio620585) screen).gettingTrackInfoItem = item);
    }

    @Test
    public void aSavedListWithAMissingAssetShowsItsTextAndAPlaybackError_aRequestWithoutItemFails() throws Exception {
        // The asset path is written into a saved playlist under FILE, and its row 0 is titled Lost
        // tone.
        savePlaylistWithAMissingAsset("Audio620585/playlist_1068087_841869_620585", FILE);
        AppHost app = AppHost.open(Audio620585.class).waitSeconds(2);
        assertTrue(app.screen().contains("row 0: Lost tone"));
        checkAMissingAssetsInfoAndPlaybackError_aRequestWithoutItemFails(app);
    }

    @Test
    public void refusedWriteSettingsOrStoragePermissionSetsNothing() {
        // A refused grant for the ringtone item must leave that sound type unset.
        checkRefusedWriteSettingsOrStoragePermissionSetsNothing(AppHost.open(Audio620585.class).waitSeconds(3),
                "Set as ringtone", RingtoneManager.TYPE_RINGTONE);
    }
}
