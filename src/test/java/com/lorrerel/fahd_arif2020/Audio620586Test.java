/*
 * Drives screen Audio620586 through AppHost. Its rows are built at once from fixed arrays, so
 * tests act right after opening without waiting, and the options menu has no Refresh. Tests cover
 * playing the bundled, URL and live rows through AudioService, the control bar, and shuffle and
 * repeat kept in shared preferences. They also cover track-info dialogs fed by Robolectric's
 * metadata retriever, setting sounds through the permission dialogs, sharing, caching the URL
 * track, rotation, and a load request for a list that was never saved. Gate blocks server answers
 * inside try-with-resources so in-between states can be asserted, while waitFor lets the host run
 * until its condition holds.
 */
package com.lorrerel.fahd_arif2020;

import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkAPausedServiceIsTakenUpOnReopen;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkAnUnreadableListLoadedUnseenEndsInAnError;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkBundledTrackInfoWithoutAPlaylistShowsTheItem;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkControlBarPlaysPausesSeeksThenSteps_menuStops;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkNoPlaylistWhileTheManagerLoads;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkOptionsMenuOffersNoRefresh_goToCurrentTrackSaysThereIsNone;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkRefusedPermissionsNoStorageOrNoPhoneSetNothing;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkShareFromBothRowsAndTheShareAction;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkShuffleAndRepeatFollowButtonsAndMenu;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkTheCachedRowPlaysPausesResetsAndStops;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkTheInfoOutlivedTheRotation_leavingSavesTheListPositionAndTrack;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.dialog;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.openWhileTheManagerLoads;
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

/** Screen Audio620586 (no podcast row) through the host, against the stand-in media server (localhost:8765). */
@RunWith(RobolectricTestRunner.class)
public class Audio620586Test {
    /**
     * The URL row's item. It keys the registered tags and is the expected current item after row 1
     * is tapped.
     */
    private static final String ONLINE = "http://localhost:8765/audio/online_620586.wav";
    /**
     * The live row's URL. It never ends, so the test checks that playback still runs two seconds
     * after it starts.
     */
    private static final String STREAM = "http://localhost:8765/stream";
    private final Context context = RuntimeEnvironment.getApplication();

    // ---- one test a job ----------------------------------------------------------------------------

    @Test
    public void opensFromTheLauncherWithItsRowsBuiltAtOnce() {
        // No wait before the tap: the launcher lists this screen at row 1, and its rows are
        // checked at once.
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
        // The tap follows the open directly, since no expansion has to finish first.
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
        // The URL row plays as a stream, so isStreaming becomes true.
        assertTrue(svc.isPlaying() && svc.isStreaming());
        assertTrue(app.screen().contains("track_title: Online tone 620586"));

        app.tapRow(2);
        // The test waits until the service reports the stream as playing.
        waitFor(app, () -> svc.isPlaying() && svc.getCurrentItem().uri.equals(STREAM));
        // Two more seconds show that playback does not stop on its own.
        app.waitSeconds(2);
        assertTrue("an endless stream plays on", svc.isPlaying());
        assertTrue(app.screen().contains("track_title: Live tone radio"));
    }

    @Test
    public void controlBarPlaysPausesStepsAndSeeks_menuStops() {
        checkControlBarPlaysPausesSeeksThenSteps_menuStops(AppHost.open(Audio620586.class).tapRow(0).waitSeconds(0.2),
                ONLINE, "Online tone 620586", "bundled_620586.wav", "seek bar seekbar: 6");
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptForAllScreens() {
        AppHost app = AppHost.open(Audio620586.class);
        // Before any change both indicators show the same tint, the one used for an off mode.
        assertEquals(tint(app, "indicator_shuffle"), tint(app, "indicator_repeat"));
        // The shared check gets the menu title and the stored value for repeating all songs.
        checkShuffleAndRepeatFollowButtonsAndMenu(app, "All songs", "ALL_TRACKS");

        // A new screen starts with the stored modes.
        app = AppHost.launch().tapRow(1);
        // A new screen opened from the launcher shows shuffle Off and repeat on all songs, read
        // back from storage.
        assertTrue(app.optionsMenuTitles().containsAll(Arrays.asList("Off (checked)", "All songs (checked)")));
    }

    @Test
    public void optionsMenuOffersNoRefresh_goToCurrentTrackSaysThereIsNone() {
        checkOptionsMenuOffersNoRefresh_goToCurrentTrackSaysThereIsNone(AppHost.open(Audio620586.class));
    }

    @Test
    public void trackInfoShowsAFilesTagsAndALiveStreamsStatus() {
        ShadowMediaMetadataRetriever.addMetadata(ONLINE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(ONLINE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        // The test waits until the dialog text has a title line.
        AppHost app = AppHost.open(Audio620586.class).longPressRow(1, "Track info");
        waitFor(app, () -> dialog(app).contains("title_text"));
        String dialog = dialog(app);
        assertTrue(dialog, dialog.contains("title_text: Online tone 620586") && dialog.contains("artist_text: Tone maker")
                && dialog.contains("album_text: Tones") && !dialog.contains("year_text")
                && dialog.contains("description_text: A short tone played from the media server."));
        app.dialogButton("OK");
        // OK closes the dialog fully, so none is open before the live row is asked.
        assertNull(app.openDialog());

        app.longPressRow(2, "Track info");
        // The wait is for the Status line. By then the progress text must be gone.
        waitFor(app, () -> dialog(app).contains("Status:"));
        dialog = dialog(app);
        assertTrue(dialog, dialog.matches("(?s).*title_text: Live tone radio\\s+Tone \\d+ Hz.*")
                && dialog.contains("Status: online") && dialog.contains("Listeners: ")
                && dialog.contains("Bitrate: 128 kbps") && !dialog.contains("Getting track info"));
    }

    @Test
    public void setAsSoundGoesThroughBothPermissions_aLiveStreamIsRefused() {
        AppHost app = AppHost.open(Audio620586.class).longPressRow(0, "Set as notification sound");
        // The first request explains the system-settings permission. OK leads to the
        // system-settings screen, and the storage permission's Allow follows it.
        assertTrue(dialog(app).contains("allow this app to modify system settings"));
        app.dialogButton("OK").dialogButton("Allow").dialogButton("Allow");
        waitFor(app, () -> RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION) != null);
        // soundFile reports the file name behind the stored default, here the bundled asset.
        assertEquals("bundled_620586.wav", soundFile(RingtoneManager.TYPE_NOTIFICATION));

        // Both permissions are already granted in this test, so no dialogs are answered this time.
        app.longPressRow(1, "Set as ringtone");
        waitFor(app, () -> RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE) != null);
        assertEquals("online_620586.wav", soundFile(RingtoneManager.TYPE_RINGTONE));

        // A live stream is refused with a toast, and the alarm default stays unset.
        app.longPressRow(2, "Set as alarm sound").waitSeconds(1);
        assertEquals("A live stream cannot be set as alarm sound.", app.lastToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareFromARowAndFromTheShareAction() {
        // The URL row's share text ends in its URL; the bundled row's carries only the title.
        checkShareFromBothRowsAndTheShareAction(AppHost.open(Audio620586.class),
                "Listening to Online tone 620586 " + ONLINE, "Listening to Bundled tone 620586", 0.2);
    }

    @Test
    public void cacheItemsDownloadCancelPlayFromTheFileAndDelete() throws Exception {
        // Repeat is set to the current song before the cache items are tried.
        AppHost app = AppHost.open(Audio620586.class).menu("Current song");
        // The gate holds the download, so it is still running when the context menu offers to
        // cancel it. Leaving the block closes the gate.
        try (Gate hold = new Gate()) {
            app.longPressRow(1, "Download");
            waitFor(app, () -> app.contextMenu(1).contains("Cancel download"));
            app.longPressRow(1, "Cancel download");
        }
        // After cancelling, the row offers a plain Download again.
        waitFor(app, () -> app.contextMenu(1).contains("Download"));

        app.longPressRow(1, "Download");
        // Once the file is fetched, the row offers to delete it.
        waitFor(app, () -> app.contextMenu(1).contains("Delete cached file"));
        // The shared check plays the cached row and hands back the service for the rest of the
        // test.
        AudioService svc = checkTheCachedRowPlaysPausesResetsAndStops(app, 0.2);
        app.longPressRow(1, "Delete cached file");
        // Deleting the file removes that offer from the row's menu.
        waitFor(app, () -> !app.contextMenu(1).contains("Delete cached file"));

        app.longPressRow(1, "Download and play");
        // Download and play starts playback only after its download.
        waitFor(app, () -> svc.isPlaying());
        assertEquals(ONLINE, svc.getCurrentItem().uri);
        // The uri stays the URL, but the service reports no stream, since the track plays from the
        // cached file.
        assertFalse(svc.isStreaming());
    }

    @Test
    public void rotationKeepsTheInfoDialog_leavingSavesTheListPositionAndTrack() {
        // Row 1 is played and paused so there is a current track, then row 0's info dialog is
        // opened.
        AppHost app = AppHost.open(Audio620586.class).tapRow(1).waitSeconds(0.2).click("pause")
                .longPressRow(0, "Track info");
        waitFor(app, () -> dialog(app).contains("title_text"));
        // The rotation recreates the activity while the info dialog is up.
        app.rotate().waitSeconds(0.5);
        // The shared check gets the screen's name and the title of the row whose info was open.
        checkTheInfoOutlivedTheRotation_leavingSavesTheListPositionAndTrack(app, "Audio620586", "Bundled tone 620586");
    }

    // ---- branches and error paths the jobs rest on ------------------------------------------------

    @Test
    public void whileTheManagerLoadsThereIsNoPlaylist_itsNotLoadedAnswerBuildsAndSavesOne() {
        // The screen is opened while its playlist manager is still busy, so it has no playlist
        // yet.
        AppHost app = openWhileTheManagerLoads(Audio620586.class);
        // With no playlist, the next button gets the no-playlist answer.
        checkNoPlaylistWhileTheManagerLoads(app, "next");
        checkBundledTrackInfoWithoutAPlaylistShowsTheItem(app,
                (screen, item) -> ((Audio620586) screen).gettingTrackInfo = item);

        // The load the service asks for when it restores this list finds no saved file.
        context.startService(Audio620586_PlaylistManager.createLoadIntent(context, "Audio620586_playlist.json"));
        waitFor(app, () -> app.screen().contains("row 2: Live tone radio"));
        // The built list was saved under the requested name.
        assertTrue(new File(context.getFilesDir(), "Audio620586_playlist.json").exists());
        assertFalse(app.optionsMenuTitles().contains("Refresh"));
    }

    @Test
    public void anUnreadableListLoadedUnseenEndsInAnError() throws IOException {
        // The status is read with getStatus, this manager's reader, where the other two screens
        // use readStatus.
        checkAnUnreadableListLoadedUnseenEndsInAnError(1, "Audio620586_playlist.json",
                Audio620586_PlaylistManager.createLoadIntent(context, "Audio620586_playlist.json"),
                Audio620586_PlaylistManager::getStatus);
    }

    @Test
    public void aPausedServiceOnThisListIsTakenUpOnReopen() {
        // Row 1 opens this screen from the launcher. The title and file name identify the bundled
        // track the check works with.
        checkAPausedServiceIsTakenUpOnReopen(AppHost.launch().tapRow(1), 1, "Bundled tone 620586", "bundled_620586.wav");
    }

    @Test
    public void infoThatCannotBeHad_closesWithTheMessageOrShowsNoStatus() throws Exception {
        AppHost app = AppHost.open(Audio620586.class);
        // Dialog 3 prepared with no pending request (as after a restore once the request ended).
        app.activity().showDialog(3);
        app.settle();
        assertNull(app.openDialog());
        assertEquals("Unable to get track info", app.lastToast());

        // While the gate holds the server, the live row's info shows only the progress text.
        try (Gate hold = new Gate()) {
            app.longPressRow(2, "Track info");
            assertTrue(dialog(app).contains("Getting track info"));
        }
        // After the gate closes the info appears, but without a Status line; the row's description
        // still shows.
        waitFor(app, () -> dialog(app).contains("title_text"));
        String dialog = dialog(app);
        assertTrue(dialog, dialog.contains("title_text: Live tone radio") && !dialog.contains("Status:")
                && dialog.contains("description_text: A live stream from the media server."));
    }

    @Test
    public void refusedPermissionsNoStorageOrNoPhoneSetNothing() {
        // Refusing the storage or the phone permission must leave every sound unset.
        checkRefusedPermissionsNoStorageOrNoPhoneSetNothing(AppHost.open(Audio620586.class));
    }
}
