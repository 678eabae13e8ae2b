/*
 * Robolectric tests that drive the Audio620592 screen through AppHost and check its rows, playback
 * through AudioService, options and context menus, track info dialogs, sound permissions, caching
 * and playlist loading. Many jobs go to shared ScreenTestSupport helpers, which take this screen's
 * titles, file names and URLs as arguments. Three places hold state that outlives a screen: the
 * AudioService, the "Audio620592" SharedPreferences file, and the playlist file in the files
 * folder. The playlist file only appears after the playlist manager loads it. Waits between steps
 * give the service, background tasks and the main looper time to run before anything is asserted.
 */
package com.lorrerel.fahd_arif2020;

import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkAnUnreadableListLoadedUnseenEndsInAnError;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkBundledTrackInfoWithoutAPlaylistShowsTheItem;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkCacheItemsDownloadCancelPlayFromTheFileAndDelete;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkControlBarPlaysPausesStepsThenSeeks_menuStops;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkNoPlaylistWhileTheManagerLoads;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkRefusedPermissionsNoStorageOrNoPhoneSetNothing;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkSetAsSoundThroughBothPermissions_aLiveStreamIsRefused;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkShareFromBothRowsAndTheShareAction;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkShuffleAndRepeatFollowButtonsAndMenu;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkTappingTheUrlAndTheLiveRowPlaysThem;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkTrackInfoWithoutAPendingItemClosesWithTheMessage;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.dialog;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.liveStreamInfoAfterTheProgressDialog;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.openWhileTheManagerLoads;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.savePlaylistWithAMissingAsset;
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

import com.lorrerel.fahd_arif2020.ScreenTestSupport.Gate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** Screen Audio620592 (no podcast row) through the host, against the stand-in media server (localhost:8765). */
@RunWith(RobolectricTestRunner.class)
public class Audio620592Test {
    /**
     * Item id used with FILE when savePlaylistWithAMissingAsset writes a playlist for the manager
     * to load.
     */
    private static final String ID = "Audio620592/playlist_1068087_841869_620592";
    /**
     * Name of the playlist file in the app's files folder. The manager's load intent reads it, and
     * the tests expect it to exist only after a load that found no file made the screen save one.
     */
    private static final String FILE = "Audio620592_playlist.json";
    /**
     * URL of row 1. Retriever metadata, the share text and the cache helper are all keyed on it.
     */
    private static final String ONLINE = "http://localhost:8765/audio/online_620592.wav";
    /**
     * Address of the live row. After a failed status page the screen stores it in lastBadHtml.
     */
    private static final String STREAM = "http://localhost:8765/stream";
    private final Context context = RuntimeEnvironment.getApplication();

    // ---- one test a job ----------------------------------------------------------------------------

    @Test
    public void opensFromTheLauncherWithItsRowsBuiltAtOnce() {
        // Row 5 of the launcher list leads to this screen.
        AppHost app = AppHost.launch().tapRow(5);
        assertEquals(Audio620592.class, app.activity().getClass());
        String screen = app.screen();
        // The full screen dump is the assertion message, so a failure prints every row.
        assertTrue(screen, screen.contains("== Audio 620592") && screen.contains("row 0: Bundled tone 620592")
                && screen.contains("row 1: Online tone 620592") && screen.contains("row 2: Live tone radio")
                && screen.contains("track_title: No track"));
        // Built from the arrays: the playlist manager was never asked.
        assertEquals(PlaylistStatus.UNKNOWN, Audio620592_PlaylistManager.readStatus(app.activity()));
    }

    @Test
    public void tappingARowPlaysItThroughTheServiceAndTheControlsFollow() {
        // The half-second wait lets the service start and prepare the bundled tone before its
        // state is read.
        AppHost app = AppHost.open(Audio620592.class).tapRow(0).waitSeconds(0.5);
        AudioService svc = app.service(AudioService.class);
        assertTrue(svc.isPlaying() && !svc.isStreaming());
        String screen = app.screen();
        // "(pause)" in place of "(play)" shows the button has switched to its playing state.
        assertTrue(screen, screen.contains("track_title: Bundled tone 620592") && screen.contains("time_total: 0:01")
                && screen.contains("/1000") && screen.contains("(pause)") && !screen.contains("(play)"));
        // The last foreground notification is titled with the tapped item, which ties the
        // service's notification to the row.
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("Bundled tone 620592", n.extras.getString(Notification.EXTRA_TITLE));

        // Continues with the same service, playing the online URL and then the live row.
        checkTappingTheUrlAndTheLiveRowPlaysThem(app, svc, ONLINE, "Online tone 620592", 0.5);
    }

    @Test
    public void controlBarPlaysPausesStepsAndSeeks_menuStops() {
        // The online URL and title, the bundled file name, the wait, 600 and the expected seek bar
        // text are handed straight to the shared helper.
        checkControlBarPlaysPausesStepsThenSeeks_menuStops(AppHost.open(Audio620592.class).tapRow(0).waitSeconds(0.3),
                ONLINE, "Online tone 620592", "bundled_620592.wav", 0.3, 600, "seek bar seekbar: 6");
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptInTheSharedPreferences() {
        AppHost app = AppHost.open(Audio620592.class);
        // The helper returns the tint of an indicator that is off. Repeat was left on "All songs",
        // so the repeat indicator must show a different tint.
        String offTint = checkShuffleAndRepeatFollowButtonsAndMenu(app, "All songs", "ALL_TRACKS");
        assertFalse(offTint.equals(tint(app, "indicator_repeat")));

        // Another screen reads the same file.
        app.back();
        // Audio620586 reads the same preferences. Its menu shows shuffle "Off" and repeat "All
        // songs" as checked, which proves the settings are shared between screens.
        app = AppHost.open(Audio620586.class);
        assertTrue(app.optionsMenuTitles().containsAll(Arrays.asList("Off (checked)", "All songs (checked)")));
    }

    @Test
    public void noRefreshIsOffered_theOtherMenuItemsWork() {
        AppHost app = AppHost.open(Audio620592.class);
        List<String> menu = app.optionsMenuTitles();
        // Without a refresh item, the menu lists Share, Shuffle, Repeat, Go to current track and
        // Stop.
        assertFalse(menu.toString(), menu.contains("Refresh"));
        assertTrue(menu.containsAll(Arrays.asList("Share", "Shuffle", "Repeat", "Go to current track", "Stop")));
        app.menu("Go to current track");
        // Nothing has played, so "Go to current track" only shows a toast.
        assertEquals("No current track", app.lastToast());
        // Picking a submenu entry shows up as "(checked)" the next time the menu titles are read.
        app.menu("Shuffle").menu("On");
        assertTrue(app.optionsMenuTitles().contains("On (checked)"));
        app.menu("Repeat").menu("Current song");
        assertTrue(app.optionsMenuTitles().contains("Current song (checked)"));
    }

    @Test
    public void trackInfoShowsTheProgressDialog_thenAFilesTagsOrALiveStreamsStatus() throws Exception {
        // Artist and album are registered on the shadow retriever before the dialog opens. No year
        // is registered, so the dialog must have no year_text field.
        ShadowMediaMetadataRetriever.addMetadata(ONLINE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(ONLINE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        // The one-second wait covers the progress dialog and the background read of the tags.
        AppHost app = AppHost.open(Audio620592.class).longPressRow(1, "Track info").waitSeconds(1);
        String dialog = dialog(app);
        assertTrue(dialog, dialog.contains("title_text: Online tone 620592") && dialog.contains("artist_text: Tone maker")
                && dialog.contains("album_text: Tones") && !dialog.contains("year_text")
                && dialog.contains("description_text: A short tone played from the media server."));
        app.dialogButton("OK");
        // A null openDialog shows that OK dismissed the dialog.
        assertNull(app.openDialog());

        dialog = liveStreamInfoAfterTheProgressDialog(app, 1);
        // (?s) lets .* run across lines. The title line must be followed by the stream's current
        // "Tone N Hz" line, and the status page fields follow it.
        assertTrue(dialog, dialog.matches("(?s).*title_text: Live tone radio\\s+Tone \\d+ Hz.*")
                && dialog.contains("Status: online") && dialog.contains("Listeners: ")
                && dialog.contains("Maximum listeners: 32") && dialog.contains("Bitrate: 128 kbps")
                && dialog.contains("description_text: A live stream from the media server."));
    }

    @Test
    public void setAsSoundGoesThroughBothPermissions_andALiveStreamIsRefused() {
        // Passes the bundled and online file names and two sound types with their labels. The
        // helper grants both permissions in turn and checks that the live row is refused.
        checkSetAsSoundThroughBothPermissions_aLiveStreamIsRefused(AppHost.open(Audio620592.class), "bundled_620592.wav",
                "online_620592.wav", "notification sound", RingtoneManager.TYPE_NOTIFICATION,
                "alarm sound", RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void shareFromARowAndFromTheShareAction() {
        // The online row's share text carries its URL; the bundled row's text has only the title.
        checkShareFromBothRowsAndTheShareAction(AppHost.open(Audio620592.class),
                "Listening to Online tone 620592 " + ONLINE, "Listening to Bundled tone 620592", 0.3);
    }

    @Test
    public void cacheItemsDownloadCancelPlayFromTheFileAndDelete() throws Exception {
        AppHost app = AppHost.open(Audio620592.class).menu("Current song").waitSeconds(0.5);
        // The live row at index 2 offers no Download in its context menu.
        assertFalse(app.contextMenu(2).contains("Download"));
        checkCacheItemsDownloadCancelPlayFromTheFileAndDelete(app, ONLINE);
    }

    @Test
    public void rotationKeepsTheInfoDialog_leavingSavesTheListPositionAndTrack() {
        // Row 1 plays and is paused, then info opens for row 0, so the saved current track (1) and
        // the info item (0) differ.
        AppHost app = AppHost.open(Audio620592.class).tapRow(1).waitSeconds(0.2).click("pause")
                .longPressRow(0, "Track info").waitSeconds(1);
        // Rotation recreates the activity. showingTrackInfo and infoTitle must carry the open
        // dialog over to the new instance.
        app.rotate().waitSeconds(1);
        Audio620592 screen = (Audio620592) app.activity();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Bundled tone 620592", screen.infoTitle);
        assertTrue(app.screen(), dialog(app).contains("title_text: Bundled tone 620592"));
        // The dialog must belong to the recreated activity, not the destroyed one.
        assertEquals("the new screen shows it", screen, app.openDialog().getOwnerActivity());
        app.dialogButton("OK");
        assertTrue(app.screen(), app.screen().contains("row 0: Bundled tone 620592"));
        // Leaving the screen is what writes listIndex, currentTrack and playerState into its
        // preferences.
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
        // The screen opens while the playlist manager is still loading, so it has no playlist yet.
        AppHost app = openWhileTheManagerLoads(Audio620592.class);
        // "next" is the control the helper presses while there is no playlist.
        checkNoPlaylistWhileTheManagerLoads(app, "next");
        // The lambda lets the helper set pendingInfoItem on this screen type.
        checkBundledTrackInfoWithoutAPlaylistShowsTheItem(app,
                (screen, item) -> ((Audio620592) screen).pendingInfoItem = item);

        // The load finds no saved file: the screen has the arrays expanded and saved.
        context.startService(Audio620592_PlaylistManager.createLoadIntent(context, FILE));
        // Two seconds cover the service's load, the screen's rebuild from the arrays and the save.
        app.waitSeconds(2);
        assertTrue(app.screen(), app.screen().contains("row 2: Live tone radio"));
        assertEquals(PlaylistStatus.SAVED, Audio620592_PlaylistManager.readStatus(app.activity()));
        assertTrue(new File(context.getFilesDir(), FILE).exists());
    }

    @Test
    public void anUnreadableListLoadedUnseenEndsInAnError() throws IOException {
        // The helper gets 5, the file name, a load intent and the status reader, and expects the
        // load to end in an error status.
        checkAnUnreadableListLoadedUnseenEndsInAnError(5, FILE, Audio620592_PlaylistManager.createLoadIntent(context, FILE),
                Audio620592_PlaylistManager::readStatus);
    }

    @Test
    public void aLoadedListWithAMissingAssetShowsItsTextAndAPlaybackError_aRequestWithoutItemFails() throws Exception {
        AppHost app = AppHost.open(Audio620592.class);
        // The playlist is written before the load intent, so the manager finds a file whose asset
        // is missing.
        savePlaylistWithAMissingAsset(ID, FILE);
        context.startService(Audio620592_PlaylistManager.createLoadIntent(context, FILE));
        app.waitSeconds(1.5);
        // The row text now comes from the loaded file, not the built-in arrays.
        assertTrue(app.screen(), app.screen().contains("row 0: Lost tone"));

        app.longPressRow(0, "Track info").waitSeconds(0.5);
        assertTrue(dialog(app), dialog(app).contains("title_text: Lost tone") && dialog(app).contains("It is gone."));
        app.dialogButton("OK").tapRow(0).waitSeconds(0.5);
        // Playing the missing asset leaves the service stopped, and the track area shows the
        // missing file name.
        assertTrue(app.service(AudioService.class).isStopped());
        assertTrue(app.screen(), app.screen().contains("track_title: ") && app.screen().contains("missing.wav"));

        // Dialog 3 with no pending item (as after a recreate) closes with the error message.
        checkTrackInfoWithoutAPendingItemClosesWithTheMessage(app);
    }

    @Test
    public void aStatusPageThatFailsIsRememberedAndNotAskedAgain() throws Exception {
        AppHost app = AppHost.open(Audio620592.class);
        Audio620592 screen = (Audio620592) app.activity();
        // Opening Gate in try-with-resources closes it even when an assertion fails.
        // answerNotFound makes the status page request fail.
        try (Gate gate = new Gate()) {
            gate.answerNotFound();
            app.longPressRow(2, "Track info").waitSeconds(1);
            assertTrue(dialog(app), dialog(app).contains("title_text: Live tone radio"));
            assertFalse(dialog(app).contains("Status:"));
            // The failing stream address is remembered in lastBadHtml.
            assertEquals(STREAM, screen.lastBadHtml);
            app.dialogButton("OK").longPressRow(2, "Track info").waitSeconds(1);
            // Gate counts requests. A count of 1 after the second info shows the remembered
            // failure skipped the fetch.
            assertEquals("the page is not fetched again", 1, gate.requests.get());
            assertTrue(screen.showingTrackInfo);
            // After the failure, infoShoutcast holds an empty string.
            assertEquals("", screen.infoShoutcast);
        }
    }

    @Test
    public void refusedPermissionsStorageOrPhoneSetNothing() {
        checkRefusedPermissionsNoStorageOrNoPhoneSetNothing(AppHost.open(Audio620592.class));
    }
}
