/*
 * Drives screen Audio620588, whose list is three fixed rows plus the episodes of a podcast feed.
 * Its playlist manager expands that feed, saves it and reloads the saved file within a day. Tests
 * go through AppHost from the launcher to back, reading the screen dump, the row titles the
 * adapter binds, and AudioService's state and notification. They also read the shared mode
 * preferences, the stored sounds and the saved playlist file. Path-scoped Gates hold the feed,
 * status-page or audio answers so the spinner and progress dialogs can be seen; relay() then lets
 * them through and drop() makes them fail. freshDevice first clears the static cache and playlist
 * hand-over, so earlier tests in the same process cannot leak into the assertions.
 */
package com.lorrerel.fahd_arif2020;

import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkAHeldDownloadIsCancelled;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkAMissingAssetsInfoAndPlaybackError_aRequestWithoutItemFails;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkAnUnreadableListLoadedUnseenEndsInAnError;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkBundledTrackInfoWithoutAPlaylistShowsTheItem;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkControlBarPlaysPausesStepsThenSeeks_menuStops;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkRefusedWriteSettingsOrStoragePermissionSetsNothing;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkShareFromBothRowsAndTheShareAction;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkTappingTheUrlAndTheLiveRowPlaysThem;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.checkTheCachedRowPlaysPausesResetsAndStops;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.dialog;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.modes;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.openWhileTheManagerLoads;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.rewrite;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.savePlaylistWithAMissingAsset;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.savedPlaylist;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.soundFile;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.spinning;
import static com.lorrerel.fahd_arif2020.ScreenTestSupport.tint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;

import com.lorrerel.fahd_arif2020.ScreenTestSupport.Gate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Screen Audio620588 through the host, against the stand-in media server (localhost:8765). */
@RunWith(RobolectricTestRunner.class)
public class Audio620588Test {
    /**
     * Name of the saved playlist in the app's files directory, read back by savedPlaylist and
     * overwritten to force re-expansion.
     */
    private static final String FILE = "Audio620588_playlist.json";
    private static final String ONLINE = "http://localhost:8765/audio/online_620588.wav";
    /**
     * The first episode's audio URL. Its tags are registered for the info dialog, and Download and
     * play starts this item.
     */
    private static final String EPISODE = "http://localhost:8765/audio/episode_620588_1.wav";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshDevice() {
        // What an earlier test left in the app's static state is not on a fresh device: its cache map and its
        // playlist hand-over.
        AudioCacheService.registerCache("audio_cache.dat", null);
        Audio620588_PlaylistManager.setLastPlaylist(null);
    }

    // ---- one test a job ----------------------------------------------------------------------------

    @Test
    public void launcherOpensIt_theFeedIsExpandedWithTheSpinnerAndSaved_aSecondOpenLoadsTheFile() throws Exception {
        AppHost app;
        // This gate is scoped to /podcast/ requests, the feed, so the other server paths answer as
        // usual.
        try (Gate feed = new Gate("/podcast/")) {
            // The launcher row is looked up in MainActivity.SCREENS, so the test does not depend
            // on where this screen sits.
            app = AppHost.launch().waitSeconds(0.5).tapRow(Arrays.asList(MainActivity.SCREENS).indexOf(Audio620588.class));
            app.waitSeconds(1);
            assertEquals(Audio620588.class, app.activity().getClass());
            assertTrue(spinning(app));
            // While the feed is held, no rows are shown, not even the three fixed ones.
            assertEquals(Collections.emptyList(), titles(app));
            // relay() lets the held feed answer through.
            feed.relay();
            app.waitSeconds(1.5);
        }
        assertFalse(spinning(app));
        // The three fixed rows come first, followed by the feed's two episodes.
        assertEquals(Arrays.asList("Bundled tone 620588", "Online tone 620588", "Live tone radio", "Episode 1", "Episode 2"),
                titles(app));
        // A row shows its title and its description joined by " - ".
        assertTrue(app.screen(), app.screen().contains("row 0: Bundled tone 620588 - A short tone bundled with the app."));
        assertEquals(PlaylistStatus.SAVED, Audio620588_PlaylistManager.readStatus(app.activity()));
        assertTrue(new File(context.getFilesDir(), FILE).exists());
        // The first back leaves this screen and the second leaves the launcher.
        app.back().back().waitSeconds(1);

        // Within a day the saved file is shown, even with the feed's server gone.
        try (Gate feed = new Gate("/podcast/")) {
            // With the feed dropped, only the saved file can supply the episodes, and the screen
            // does not spin.
            feed.drop();
            app = AppHost.open(Audio620588.class).waitSeconds(2);
            assertEquals("Episode 2", titles(app).get(4));
            assertFalse(spinning(app));
        }
    }

    @Test
    public void tappingARowPlaysABundledAUrlAndTheLiveStream_theControlsAndNotificationFollow() {
        // Three seconds for the expansion, then row 0's bundled tone is played.
        AppHost app = AppHost.open(Audio620588.class).waitSeconds(3).tapRow(0).waitSeconds(0.5);
        AudioService svc = app.service(AudioService.class);
        assertTrue(svc.isPlaying() && !svc.isStreaming());
        String screen = app.screen();
        // Just started, time_current reads 0:00 and the total reads 0:01 for the one-second tone.
        assertTrue(screen, screen.contains("track_title: Bundled tone 620588") && screen.contains("time_current: 0:00")
                && screen.contains("time_total: 0:01") && screen.contains("/1000") && screen.contains("(pause)")
                && !screen.contains("(play)"));
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("Bundled tone 620588", n.extras.getString(Notification.EXTRA_TITLE));

        checkTappingTheUrlAndTheLiveRowPlaysThem(app, svc, ONLINE, "Online tone 620588", 0.5);
        // The shared check ends on the live row, and the notification title follows it.
        assertEquals("Live tone radio", shadowOf(svc).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void controlBarPlaysPausesStepsAndSeeks_menuStops() {
        // The 700 passed here goes with the expected seek bar text, which begins with 7.
        checkControlBarPlaysPausesStepsThenSeeks_menuStops(AppHost.open(Audio620588.class).waitSeconds(3).tapRow(0)
                .waitSeconds(0.3), ONLINE, "Online tone 620588", "bundled_620588.wav", 0.3, 700, "seek bar seekbar: 7");
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu_keptInTheSharedPreferences() {
        AppHost app = AppHost.open(Audio620588.class).waitSeconds(3);
        // The indicator's tint before any click is kept as the off tint for later comparisons.
        String off = tint(app, "indicator_shuffle");
        app.click("indicator_shuffle");
        assertEquals("Shuffle is on", app.lastToast());
        // When on, an indicator takes the play button's tint.
        assertEquals(tint(app, "play"), tint(app, "indicator_shuffle"));
        // modes() gives the shared preferences the screens read, where the mode's enum name is
        // stored as a string.
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        // Shuffle then Off in the menu turns shuffle back off and stores SEQUENTIAL.
        app.menu("Shuffle").menu("Off");
        assertEquals(off, tint(app, "indicator_shuffle"));
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

        // Each click on repeat moves one step: current song, then all songs, then off.
        app.click("indicator_repeat");
        assertEquals("Repeating current song", app.lastToast());
        assertEquals(tint(app, "play"), tint(app, "indicator_repeat"));
        app.click("indicator_repeat");
        assertEquals("Repeating all songs", app.lastToast());
        app.click("indicator_repeat");
        assertEquals("Repeat is off", app.lastToast());
        assertEquals(off, tint(app, "indicator_repeat"));
        // The menu sets repeat to all songs and then shuffle On, so both modes are stored for the
        // next screen.
        app.menu("All songs").menu("On");
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));

        // Another screen reads the same preferences.
        app.back();
        // Audio620585, opened fresh, shows the same checked modes, so the preferences are shared
        // across screens.
        app = AppHost.open(Audio620585.class).waitSeconds(1);
        assertTrue(app.optionsMenuTitles().containsAll(Arrays.asList("On (checked)", "All songs (checked)")));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerAndKeepsTheModes() throws Exception {
        // Playing row 0 gives the service a playlist whose modes can be compared after the
        // refresh.
        AppHost app = AppHost.open(Audio620588.class).waitSeconds(3).tapRow(0).waitSeconds(0.3);
        // Shuffle is turned on by its button, and repeat is set to all songs from the menu.
        app.click("indicator_shuffle").menu("All songs");
        // The playlist before the refresh; the assertions below expect a new object afterwards.
        Playlist before = app.service(AudioService.class).getPlaylist();
        try (Gate feed = new Gate("/podcast/")) {
            // Refresh expands the feed again, and the held feed keeps the spinner up.
            app.menu("Refresh").waitSeconds(0.5);
            assertTrue(spinning(app));
            feed.relay();
            app.waitSeconds(1.5);
        }
        assertFalse(spinning(app));
        assertEquals(PlaylistStatus.SAVED, Audio620588_PlaylistManager.readStatus(app.activity()));
        assertTrue(app.optionsMenuTitles().containsAll(Arrays.asList("On (checked)", "All songs (checked)")));
        Playlist after = app.service(AudioService.class).getPlaylist();
        // A different object of five rows, yet with the shuffle and repeat modes the old one had.
        assertTrue(after != before && after.size() == 5);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, after.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, after.repeatMode);
    }

    @Test
    public void trackInfoShowsAFilesTagsAndALiveStreamsStatusAfterTheProgressDialog() throws Exception {
        // Tags are registered for the episode's URL only; no year is given.
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Media stand-in");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tone podcast 620588");
        // Row 3 is Episode 1, the first feed row.
        AppHost app = AppHost.open(Audio620588.class).waitSeconds(3).longPressRow(3, "Track info").waitSeconds(1);
        String dialog = dialog(app);
        assertTrue(dialog, dialog.contains("title_text: Episode 1") && dialog.contains("artist_text: Media stand-in")
                && dialog.contains("album_text: Tone podcast 620588") && dialog.contains("description_text: A one-second tone.")
                && !dialog.contains("year_text"));
        app.dialogButton("OK");

        // Only requests for /7.html are held, so the live row's progress dialog stays up until
        // relay().
        try (Gate status = new Gate("/7.html")) {
            app.longPressRow(2, "Track info");
            assertTrue(app.screen(), dialog(app).contains("Getting track info"));
            status.relay();
            app.waitSeconds(1);
        }
        dialog = dialog(app);
        assertTrue(dialog, dialog.matches("(?s).*title_text: Live tone radio\\s+Tone \\d+ Hz.*")
                && dialog.contains("Status: online") && dialog.contains("Listeners: ") && dialog.contains("Bitrate: 128 kbps")
                && dialog.contains("description_text: A live stream from the media server."));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmThroughBothPermissions_aLiveStreamIsRefused() {
        // Row 0's ringtone item first explains the system-settings permission.
        AppHost app = AppHost.open(Audio620588.class).waitSeconds(3).longPressRow(0, "Set as ringtone");
        assertTrue(dialog(app).contains("allow this app to modify system settings"));
        app.dialogButton("OK");
        // OK leads to the system-settings screen, shown in the dump as a dialog.
        assertTrue(app.screen().contains("dialog (system settings)"));
        app.dialogButton("Allow");
        // After that Allow, the storage permission is asked.
        assertTrue(app.screen().contains("WRITE_EXTERNAL_STORAGE? [Allow] [Deny]"));
        app.dialogButton("Allow").waitSeconds(2);
        assertEquals("bundled_620588.wav", soundFile(RingtoneManager.TYPE_RINGTONE));

        // Both grants stand, so the remaining items set their sounds without dialogs.
        app.longPressRow(1, "Set as notification sound").waitSeconds(2);
        assertEquals("online_620588.wav", soundFile(RingtoneManager.TYPE_NOTIFICATION));
        app.longPressRow(0, "Set as alarm sound").waitSeconds(2);
        assertEquals("bundled_620588.wav", soundFile(RingtoneManager.TYPE_ALARM));

        // The live row is refused by a toast, and the ringtone set from row 0 stays.
        app.longPressRow(2, "Set as ringtone").waitSeconds(1);
        assertEquals("A live stream cannot be set as ringtone.", app.lastToast());
        assertEquals("bundled_620588.wav", soundFile(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareFromARowAndFromTheShareAction() {
        checkShareFromBothRowsAndTheShareAction(AppHost.open(Audio620588.class).waitSeconds(3),
                "Listening to Online tone 620588 " + ONLINE, "Listening to Bundled tone 620588", 0.3);
    }

    @Test
    public void cacheItemsDownloadCancelPlayPauseRestartStopAndDelete() throws Exception {
        AppHost app = AppHost.open(Audio620588.class).waitSeconds(3).menu("Current song");
        // The held download is on /audio/online, the URL row's file.
        checkAHeldDownloadIsCancelled(app, "/audio/online");
        // With no gate the download completes within two seconds, and the row offers deletion.
        app.longPressRow(1, "Download").waitSeconds(2);
        assertTrue(app.contextMenu(1).contains("Delete cached file"));
        AudioService svc = checkTheCachedRowPlaysPausesResetsAndStops(app, 0.3);
        app.longPressRow(1, "Delete cached file").waitSeconds(1);
        assertTrue(app.contextMenu(1).contains("Download"));

        // Download and play: the track starts once its file is there, and plays from that file.
        app.longPressRow(3, "Download and play").waitSeconds(2);
        assertEquals(EPISODE, svc.getCurrentItem().uri);
        // The service reports no stream although the uri is the episode URL, since it plays the
        // fetched file.
        assertTrue(svc.isPlaying() && !svc.isStreaming());
        assertTrue(app.screen().contains("track_title: Episode 1"));
    }

    @Test
    public void rotationKeepsTheInfoDialogAndListPosition_leavingSavesThePlaylist() throws Exception {
        AppHost app = AppHost.open(Audio620588.class).waitSeconds(3);
        ((RecyclerView) app.activity().findViewById(R.id.recycler)).scrollToPosition(4);
        // Row 4, Episode 2, becomes the current track, while row 3's info dialog is what must
        // survive the rotation.
        app.waitSeconds(0.3).tapRow(4).waitSeconds(0.3).longPressRow(3, "Track info").waitSeconds(1);
        int first = ((Audio620588) app.activity()).layoutManager.findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        app.rotate().waitSeconds(2);
        assertTrue(app.screen(), dialog(app).contains("title_text: Episode 1"));
        // The dialog was recreated and is owned by the new activity, not by the one the rotation
        // destroyed.
        assertTrue(app.openDialog().getOwnerActivity() == app.activity());
        app.dialogButton("OK");
        // The row that was first visible before rotating is still on screen afterwards.
        assertTrue(app.screen(), app.screen().contains("row " + first + ": "));
        app.back().waitSeconds(1);
        // Leaving saves the playlist with the playing row 4 as its current index.
        assertEquals(4, savedPlaylist(FILE).getCurrentIndex());
    }

    // ---- branches and error paths the jobs rest on ------------------------------------------------

    @Test
    public void anUnreadableListLoadedUnseenEndsInAnError_infoWithoutAPlaylistShowsTheItem() throws IOException {
        // Back-out gives the second check a fresh open of the screen.
        checkAnUnreadableListLoadedUnseenEndsInAnError(2, FILE, Audio620588_PlaylistManager.createLoadIntent(context, FILE),
                Audio620588_PlaylistManager::readStatus).back().waitSeconds(1);
        // The lambda is how the shared check stores the item in this screen's pending field,
        // pendingItem.
        checkBundledTrackInfoWithoutAPlaylistShowsTheItem(openWhileTheManagerLoads(Audio620588.class),
                (screen, item) -> ((Audio620588) screen).pendingItem = item);
    }

    @Test
    public void withTheServerGoneTheExpansionAndAUrlTrackFailWithoutACrash() throws Exception {
        AppHost app;
        try (Gate feed = new Gate("/podcast/")) {
            // With the feed held, the screen spins after a second; drop() then fails the held
            // request.
            app = AppHost.open(Audio620588.class).waitSeconds(1);
            assertTrue(spinning(app));
            feed.drop();
            app.waitSeconds(1);
            assertFalse(spinning(app));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio620588_PlaylistManager.readStatus(app.activity()));
            // A failed expansion leaves no rows, not even the fixed ones.
            assertEquals(Collections.emptyList(), titles(app));
            app.click("next");
            assertEquals("No playlist", app.lastToast());
            // A refresh while the feed is still dropped also fails, so the spinner is gone a
            // second later.
            app.menu("Refresh").waitSeconds(1);
            assertFalse(spinning(app));
        }
        // With the gate closed, the feed answers again and the refresh brings all five rows.
        app.menu("Refresh").waitSeconds(2);
        assertEquals(5, titles(app).size());
        try (Gate audio = new Gate("/audio/")) {
            // Audio requests now fail. Playing the URL row leaves the service stopped, and the
            // title line shows the player error.
            audio.drop();
            app.tapRow(1).waitSeconds(1);
            assertTrue(app.service(AudioService.class).isStopped());
            assertTrue(app.screen(), app.screen().contains("track_title: MediaPlayer error"));
        }
    }

    @Test
    public void anUnreadableOrStaleSavedFileIsExpandedAgain() throws Exception {
        File saved = new File(context.getFilesDir(), FILE);
        // A file that is no playlist at all makes this open expand the feed.
        Files.write(saved.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        AppHost app = AppHost.open(Audio620588.class).waitSeconds(3);
        assertEquals(5, titles(app).size());
        // The expansion replaced the bad file with a saved list of five rows.
        assertEquals(5, savedPlaylist(FILE).size());
        app.back().waitSeconds(1);

        // A timestamp of 1000 is far older than a day, so the file counts as stale.
        rewrite(saved, "\"timestamp\":\\d+", "\"timestamp\":1000");
        rewrite(saved, "Episode 1", "Old episode");
        app = AppHost.open(Audio620588.class).waitSeconds(3);
        // Episode 1 at row 3 means the renamed episode in the stale file was not shown and the
        // feed was expanded again.
        assertEquals("Episode 1", titles(app).get(3));
    }

    @Test
    public void aSavedListWithAMissingAssetShowsItsTextAndAPlaybackError_aRequestWithoutItemFails() throws Exception {
        // The asset path is written into a saved playlist under FILE.
        savePlaylistWithAMissingAsset("Audio620588/playlist_1068087_841869_620588", FILE);
        AppHost app = AppHost.open(Audio620588.class).waitSeconds(2);
        // The saved list's single row is shown, with no feed episodes added.
        assertEquals(Collections.singletonList("Lost tone"), titles(app));
        checkAMissingAssetsInfoAndPlaybackError_aRequestWithoutItemFails(app);
    }

    @Test
    public void refusedWriteSettingsOrStoragePermissionSetsNothing() {
        // A refused grant for the alarm item must leave that sound type unset.
        checkRefusedWriteSettingsOrStoragePermissionSetsNothing(AppHost.open(Audio620588.class).waitSeconds(3),
                "Set as alarm sound", RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void theManagerReportsRequestsItCannotServe_theListStays() {
        AppHost app = AppHost.open(Audio620588.class).waitSeconds(3);
        // A load for an empty file name ends in ERROR_LOADING.
        context.startService(Audio620588_PlaylistManager.createLoadIntent(context, ""));
        app.waitSeconds(0.5);
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio620588_PlaylistManager.readStatus(app.activity()));

        // With no last playlist handed over, a SAVE ends in ERROR_SAVING.
        Audio620588_PlaylistManager.setLastPlaylist(null);
        // The action name is the manager's prefix followed by action.SAVE; EXPAND below is built
        // the same way.
        context.startService(new Intent(Audio620588_PlaylistManager.getActionPrefix() + "action.SAVE", null, context,
                Audio620588_PlaylistManager.class));
        app.waitSeconds(0.5);
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio620588_PlaylistManager.readStatus(app.activity()));

        // A bare EXPAND intent ends in ERROR_EXPANDING.
        context.startService(new Intent(Audio620588_PlaylistManager.getActionPrefix() + "action.EXPAND", null, context,
                Audio620588_PlaylistManager.class));
        app.waitSeconds(0.5);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio620588_PlaylistManager.readStatus(app.activity()));
        // None of the failed requests removes the five rows the screen already shows.
        assertEquals(5, titles(app).size());
    }

    // ---- helpers -----------------------------------------------------------------------------------

    /** The titles of all rows of the list, as the adapter binds them. */
    private static List<String> titles(AppHost app) {
        RecyclerView list = app.activity().findViewById(R.id.recycler);
        TrackListAdapter adapter = (TrackListAdapter) list.getAdapter();
        // With no adapter set the array is empty and so is the result; otherwise it holds one
        // title per adapter item.
        String[] out = new String[adapter == null ? 0 : adapter.getItemCount()];
        for (int i = 0; i < out.length; i++) {
            // Reads the title field of the item bound at position i.
            out[i] = adapter.getItem(i).title;
        }
        return Arrays.asList(out);
    }
}
