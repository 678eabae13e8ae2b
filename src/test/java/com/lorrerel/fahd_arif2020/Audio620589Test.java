/*
 * Drives the Audio620589 screen inside an AppHost under Robolectric and checks each user job:
 * opening from the launcher, playing rows through AudioService, the control bar, shuffle and
 * repeat modes, track info for a tagged file and a live stream, set as sound, sharing, caching and
 * rotation. Most jobs open the screen and pass the host to a shared check in ScreenTestSupport
 * along with this screen's titles, URIs and menu labels, so what differs between screens sits in
 * those arguments. The second group covers the branches those jobs rest on: the playlist manager
 * still loading, an unreadable saved list, a paused service taken up on reopen, and a status page
 * that cannot be fetched. Every test starts with external storage reported as mounted.
 */
package com.lorrerel.fahd_arif2020;

import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkAPausedServiceIsTakenUpOnReopen;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkAnUnreadableListLoadedUnseenEndsInAnError;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkBundledTrackInfoWithoutAPlaylistShowsTheItem;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkControlBarPlaysPausesSeeksThenSteps_menuStops;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkNoPlaylistWhileTheManagerLoads;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkOptionsMenuOffersNoRefresh_goToCurrentTrackSaysThereIsNone;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkRefusedPermissionsNoStorageOrNoPhoneSetNothing;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkSetAsSoundThroughBothPermissions_aLiveStreamIsRefused;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkShareFromBothRowsAndTheShareAction;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkShuffleAndRepeatFollowButtonsAndMenu;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkTappingTheUrlAndTheLiveRowPlaysThem;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkTheCachedRowPlaysPausesResetsAndStops;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkTheInfoOutlivedTheRotation_leavingSavesTheListPositionAndTrack;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.dialog;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.modes;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.openWhileTheManagerLoads;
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
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;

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
    /**
     * The URI the service reports for row 0, compared with getCurrentItem().uri and passed to the
     * shared checks as the bundled row's file.
     */
    private static final String BUNDLED = "bundled_620589.wav";
    /**
     * Row 1's address; also the key under which ShadowMediaMetadataRetriever tags are registered,
     * so only track info for row 1 sees those tags.
     */
    private static final String ONLINE = "http://localhost:8765/audio/online_620589.wav";
    private static final String STREAM = "http://localhost:8765/stream";
    /**
     * Application context used to start the manager's load intent and to find the files directory
     * where the playlist is saved.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void storageMounted() {
        // Set before every test so each one starts from the same storage state, whatever an
        // earlier test left.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    // ---- one test a job ----------------------------------------------------------------------------

    @Test
    public void opensFromTheLauncherWithItsRowsBuiltAtOnce() {
        // Row 3 of the launcher list is the entry that opens this screen.
        AppHost app = AppHost.launch().tapRow(3);
        assertEquals(Audio620589.class, app.activity().getClass());
        String screen = app.screen();
        // The whole screen dump is the failure message, so a failed check shows what was drawn;
        // exactly three rows and an idle title are expected.
        assertTrue(screen, screen.contains("== Audio 620589") && screen.contains("row 0: Bundled tone 620589")
                && screen.contains("row 1: Online tone 620589") && screen.contains("row 2: Live tone radio")
                && !screen.contains("row 3") && screen.contains("track_title: No track"));
        // Built from the arrays on the spot: the manager was never asked for a saved list.
        assertEquals(PlaylistStatus.UNKNOWN, Audio620589_PlaylistManager.getStatus(app.activity()));
    }

    @Test
    public void tappingARowPlaysTheBundledTheUrlAndTheLiveTrack() {
        // Opened directly rather than through the launcher; the 0.3 s wait lets the service start
        // playback before the screen is read.
        AppHost app = AppHost.open(Audio620589.class).tapRow(0).waitSeconds(0.3);
        AudioService svc = app.service(AudioService.class);
        assertEquals(BUNDLED, svc.getCurrentItem().uri);
        // The bundled row plays as a file, not as a stream.
        assertTrue(svc.isPlaying() && !svc.isStreaming());
        String screen = app.screen();
        // A one-second tone gives the total 0:01 and a seek bar out of 1000; while playing, the
        // toggle shows pause and row 0 carries the current-track mark.
        assertTrue(screen, screen.contains("track_title: Bundled tone 620589") && screen.contains("time_total: 0:01")
                && screen.contains("/1000") && screen.contains("(pause)") && !screen.contains("(play)")
                && screen.contains("row 0: [mark"));
        // The foreground notification must carry the same title the screen shows.
        assertEquals("Bundled tone 620589", shadowOf(svc).getLastForegroundNotification().extras
                .getString(Notification.EXTRA_TITLE));

        // The remaining two rows go through the shared check with row 1's address and title.
        checkTappingTheUrlAndTheLiveRowPlaysThem(app, svc, ONLINE, "Online tone 620589", 0.3);
    }

    @Test
    public void controlBarPlaysPausesStepsAndSeeks_menuStops() {
        // Row 0 is already playing when the check starts; the last two strings are the screen
        // texts the check expects for this screen.
        checkControlBarPlaysPausesSeeksThenSteps_menuStops(AppHost.open(Audio620589.class).tapRow(0).waitSeconds(0.2),
                ONLINE, "Online tone 620589", BUNDLED, "time_current: 0:00", "seek bar seekbar: 6");
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptForAllScreens() {
        AppHost app = AppHost.open(Audio620589.class);
        // Shuffle and repeat indicators start in the same tint, so neither is shown as on when the
        // screen opens.
        assertEquals(tint(app, "indicator_shuffle"), tint(app, "indicator_repeat"));
        // The repeat menu title and the stored mode value are what this screen uses for one-track
        // repeat.
        checkShuffleAndRepeatFollowButtonsAndMenu(app, "Current song", "ONE_TRACK");

        // Modes another screen stored are the ones this screen starts with.
        modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        // The modes were written with commit, which writes synchronously, so the reopened screen
        // reads them at start.
        app = AppHost.open(Audio620589.class);
        // Both stored modes must show as the checked menu entries.
        assertTrue(app.optionsMenuTitles().containsAll(Arrays.asList("On (checked)", "All songs (checked)")));
    }

    @Test
    public void optionsMenuOffersNoRefresh_goToCurrentTrackSaysThereIsNone() {
        checkOptionsMenuOffersNoRefresh_goToCurrentTrackSaysThereIsNone(AppHost.open(Audio620589.class));
    }

    @Test
    public void trackInfoShowsTheProgressThenAFileTracksTagsAndDescription() {
        // Tags are registered before the screen opens so the retriever finds them when row 1's
        // info is built; no album tag is given, so no album line may appear.
        ShadowMediaMetadataRetriever.addMetadata(ONLINE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged tone");
        ShadowMediaMetadataRetriever.addMetadata(ONLINE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(ONLINE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // Long-press row 1 and pick Track info; one second covers the background read of the tags.
        AppHost app = AppHost.open(Audio620589.class).longPressRow(1, "Track info").waitSeconds(1);
        // A progress dialog was shown while the info was gathered, even though it is closed by
        // now.
        assertTrue(shownProgress());
        String dialog = dialog(app);
        // This screen prefers the file's own title tag to the row's title.
        assertTrue(dialog, dialog.contains("title_text: Tagged tone") && dialog.contains("artist_text: Tone maker")
                && dialog.contains("year_text: 2020") && !dialog.contains("album_text")
                && dialog.contains("description_text: A short tone played from the media server."));
        // Closing the dialog with OK must clear the screen's showingTrackInfo flag.
        app.dialogButton("OK");
        assertFalse(((Audio620589) app.activity()).showingTrackInfo);
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusFromIts7Html() {
        // Row 2 is the live stream; the longer wait covers fetching its status page.
        AppHost app = AppHost.open(Audio620589.class).longPressRow(2, "Track info").waitSeconds(1.5);
        assertTrue(shownProgress());
        String dialog = dialog(app);
        // (?s) lets . match line breaks, so the title can be followed on the next line by the
        // current tone with any number of hertz.
        assertTrue(dialog, dialog.matches("(?s).*title_text: Live tone radio\\s+Tone \\d+ Hz.*")
                && dialog.contains("Status: online") && dialog.contains("Listeners: ")
                && dialog.contains("Bitrate: 128 kbps") && !dialog.contains("artist_text"));
    }

    @Test
    public void setAsSoundGoesThroughBothPermissions_aLiveStreamIsRefused() {
        // Bundled file, online file name, then two sound labels each with the RingtoneManager type
        // they must set.
        checkSetAsSoundThroughBothPermissions_aLiveStreamIsRefused(AppHost.open(Audio620589.class), BUNDLED,
                "online_620589.wav", "notification sound", RingtoneManager.TYPE_NOTIFICATION,
                "alarm sound", RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void shareFromARowAndFromTheShareAction() {
        // The online row's share text ends with its address, while the bundled row's has only the
        // title.
        checkShareFromBothRowsAndTheShareAction(AppHost.open(Audio620589.class),
                "Listening to Online tone 620589 " + ONLINE, "Listening to Bundled tone 620589", 0.2);
    }

    @Test
    public void cacheItemsDownloadCancelPlayFromTheFileAndDelete() {
        // Repeat is set to the current song before the cache steps.
        AppHost app = AppHost.open(Audio620589.class).menu("Current song");
        // The live row (row 2) never offers Download.
        assertFalse(app.contextMenu(2).contains("Download"));
        app.longPressRow(1, "Download");
        // While a download runs, the row offers only to cancel it.
        assertTrue(app.contextMenu(1).contains("Cancel download"));
        app.longPressRow(1, "Cancel download").waitSeconds(1);
        // After cancelling, both download choices come back.
        assertTrue(app.contextMenu(1).containsAll(Arrays.asList("Download and play", "Download")));

        app.longPressRow(1, "Download").waitSeconds(2);
        // A finished download is shown by the delete choice appearing.
        assertTrue(app.contextMenu(1).contains("Delete cached file"));
        // The shared check plays the cached row and hands back the service for the steps below.
        AudioService svc = checkTheCachedRowPlaysPausesResetsAndStops(app, 0.2);
        app.longPressRow(1, "Delete cached file").waitSeconds(1);
        // Deleting the cached file removes the choice again.
        assertFalse(app.contextMenu(1).contains("Delete cached file"));

        app.longPressRow(1, "Download and play").waitSeconds(1.5);
        assertEquals(ONLINE, svc.getCurrentItem().uri);
        // Download and play ends with row 1 playing from a file rather than streaming.
        assertTrue(svc.isPlaying() && !svc.isStreaming());
    }

    @Test
    public void rotationKeepsTheInfoDialog_leavingSavesTheListPositionAndTrack() {
        // Row 1 plays while the info dialog for row 0 is open, so both a dialog and a current
        // track exist when the screen rotates.
        AppHost app = AppHost.open(Audio620589.class).menu("Current song").tapRow(1).waitSeconds(0.2)
                .longPressRow(0, "Track info").waitSeconds(1);
        app.rotate().waitSeconds(1);
        checkTheInfoOutlivedTheRotation_leavingSavesTheListPositionAndTrack(app, "Audio620589", "Bundled tone 620589");
    }

    // ---- branches and error paths the jobs rest on ------------------------------------------------

    @Test
    public void whileTheManagerLoadsThereIsNoPlaylist_itsNotLoadedAnswerBuildsAndSavesOne() {
        // Opens the screen while the manager is still loading, so no playlist exists yet.
        AppHost app = openWhileTheManagerLoads(Audio620589.class);
        // "prev" is the control the check presses with no playlist.
        checkNoPlaylistWhileTheManagerLoads(app, "prev");
        // Lets the check place an item in pendingTrackInfoItem, the only source track info has
        // when there is no playlist.
        checkBundledTrackInfoWithoutAPlaylistShowsTheItem(app,
                (screen, item) -> ((Audio620589) screen).pendingTrackInfoItem = item);

        // The load the service asks for when it restores this list finds no saved file.
        context.startService(Audio620589_PlaylistManager.createLoadIntent(context, "Audio620589_playlist.json"));
        // One second lets the manager answer that nothing is saved, and the screen builds the list
        // from its arrays.
        app.waitSeconds(1);
        assertTrue(app.screen(), app.screen().contains("row 2: Live tone radio"));
        // The built list is then saved: status SAVED and the file below both exist.
        assertEquals(PlaylistStatus.SAVED, Audio620589_PlaylistManager.getStatus(app.activity()));
        assertTrue(new File(context.getFilesDir(), "Audio620589_playlist.json").exists());
        app.tapRow(1).waitSeconds(0.2);
        // Rows tapped after the late build play normally.
        assertEquals(ONLINE, app.service(AudioService.class).getCurrentItem().uri);
    }

    @Test
    public void anUnreadableListLoadedUnseenEndsInAnError() throws IOException {
        // Launcher row 3, the file name, the load intent and the status reader are all this check
        // needs for this screen.
        checkAnUnreadableListLoadedUnseenEndsInAnError(3, "Audio620589_playlist.json",
                Audio620589_PlaylistManager.createLoadIntent(context, "Audio620589_playlist.json"),
                Audio620589_PlaylistManager::getStatus);
    }

    @Test
    public void aPausedServiceOnThisListIsTakenUpOnReopen() {
        // Launcher row 3 opens this screen; the bundled title and URI are the track the paused
        // service must still hold.
        checkAPausedServiceIsTakenUpOnReopen(AppHost.launch().tapRow(3), 3, "Bundled tone 620589", BUNDLED);
    }

    @Test
    public void streamStatusThatCannotBeHad_showsNoStatusAndIsNotAskedAgain_noRequestClosesWithTheMessage()
            throws IOException {
        AppHost app = AppHost.open(Audio620589.class);
        // Dialog 3 prepared with no pending request (as after a restore once the request ended).
        app.activity().showDialog(3);
        // Runs the posted work so the dialog's preparation finishes before the checks.
        app.settle();
        // The dialog closes at once and only the toast remains.
        assertNull(app.openDialog());
        assertEquals("Unable to get track info", app.lastToast());

        // try-with-resources closes the Gate even when an assertion inside fails.
        try (Gate gate = new Gate()) {
            // The status page now answers not found.
            gate.answerNotFound();
            app.longPressRow(2, "Track info").waitSeconds(1);
            String dialog = dialog(app);
            // The dialog still opens with the row's title and description, but no status lines.
            assertTrue(dialog, dialog.contains("title_text: Live tone radio") && !dialog.contains("Status:")
                    && dialog.contains("description_text: A live stream from the media server."));
            app.dialogButton("OK").longPressRow(2, "Track info").waitSeconds(1);
            // Across both opens the page was requested once: a refused page is remembered.
            assertEquals("a refused 7.html is not asked for again", 1, gate.requests.get());
            assertTrue(dialog(app).contains("title_text: Live tone radio"));
        }
    }

    @Test
    public void refusedPermissionsNoStorageOrNoPhoneSetNothing() {
        // The shared check needs only the opened screen.
        checkRefusedPermissionsNoStorageOrNoPhoneSetNothing(AppHost.open(Audio620589.class));
    }

    // ---- helpers -----------------------------------------------------------------------------------

    private static boolean shownProgress() {
        // Walks every dialog shown so far in the test, so a progress dialog that is already
        // dismissed still counts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                // The first ProgressDialog found ends the search.
                return true;
            }
        }
        // No progress dialog, including no dialogs at all.
        return false;
    }
}
