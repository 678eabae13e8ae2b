/*
 * Shared helpers for the screen tests. Some read parts of the AppHost's text rendering of the
 * screen, device state and stored preferences. Others run the same flow of taps, menus and waits
 * on several screens and assert what the service and the screen then show. Each check expects the
 * screen state its comment names, such as row 0 playing or row 1 holding a URL track, and leaves
 * behind state that later steps may rely on. Gate stands between the app and the media server by
 * replacing the process-wide ProxySelector until it is closed, so a test can hold a request while
 * it looks at the screen.
 */
package com.lorrerel.fahd_arif2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSeekBar;
import android.widget.ProgressBar;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

/** What the screen tests (Audio6205xxTest) read off the host and the device, and the gate to the media server. */
final class ScreenTestSupport {
    /**
     * Static helpers only; no instances.
     */
    private ScreenTestSupport() {
    }

    /** The open dialog as the screen shows it, or "" when none is open. */
    static String dialog(AppHost app) {
        String screen = app.screen();
        // The dialog's text begins at the first "  dialog" marker and runs through to the end of
        // the screen text.
        int at = screen.indexOf("  dialog");
        return at < 0 ? "" : screen.substring(at);
    }

    /** The tint the screen shows for an image button ("tinted #..."), or "" when it has none. */
    static String tint(AppHost app, String id) {
        String screen = app.screen();
        // The button must be on the screen and its line must end in a newline; otherwise indexOf
        // gives -1 and substring throws.
        int at = screen.indexOf("(" + id + ")");
        String line = screen.substring(at, screen.indexOf('\n', at));
        // Only the rest of that one line is searched, so another button's tint cannot be picked
        // up.
        int tinted = line.indexOf(" tinted");
        return tinted < 0 ? "" : line.substring(tinted);
    }

    /** The shuffle and repeat modes all screens share. */
    static SharedPreferences modes() {
        // The keys read from it are PLAYLIST_MODE for shuffle and REPEAT_MODE, each stored as an
        // enum name such as SHUFFLE or ALL_TRACKS.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.lorrerel.fahd_arif2020.AudioActivity", Context.MODE_PRIVATE);
    }

    /** The text of the last share intent. */
    static String sharedText(AppHost app) {
        Intent intent = app.lastStartedActivity();
        // Fails unless the last activity started was an ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The file name behind the default sound of a type, as the media store holds it. */
    static String soundFile(int type) {
        Context context = RuntimeEnvironment.getApplication();
        // RingtoneManager gives the content URI set as default for the type. The query reads its
        // _data path and keeps only the file name, so checks do not depend on the storage
        // directory.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        assertNotNull(uri);
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return new File(c.getString(c.getColumnIndexOrThrow("_data"))).getName();
        }
    }

    /** The playlist a screen saved in its file. */
    static Playlist savedPlaylist(String file) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        // load throws FileNotFoundException for a missing file, and toPlaylist gives null when the
        // file could not be read.
        store.load(context, file);
        return store.toPlaylist(context);
    }

    /** Saves, as a screen's playlist, one bundled track "Lost tone" ("It is gone.") whose asset is missing. */
    static void savePlaylistWithAMissingAsset(String id, String file) throws IOException {
        // Built with the given id and saved under the given file name, so a screen that loads that
        // file gets a single asset row.
        Playlist list = new Playlist.Builder(id, "Saved").addTracks(new String[]{"missing.wav"},
                new String[]{"Lost tone"}, new String[]{"It is gone."}, new String[]{"asset"}).build();
        new Playlist.PlaylistStore(list).save(RuntimeEnvironment.getApplication(), file);
    }

    /** Replaces every match of a regular expression in a text file. */
    static void rewrite(File file, String regex, String replacement) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The whole file is read and rewritten as UTF-8; replaceAll treats $ and backslash in the
        // replacement specially.
        Files.write(file.toPath(), text.replaceAll(regex, replacement).getBytes(StandardCharsets.UTF_8));
    }

    /** Lets time pass until the condition holds; at most ten seconds, as the machine may be busy. */
    static void waitFor(AppHost app, BooleanSupplier condition) {
        // Up to 100 rounds of 0.1 s, checking before each wait, so a condition that already holds
        // costs no time.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            app.waitSeconds(0.1);
        }
        // Checked once more after the last wait, with the screen dump as the failure message.
        assertTrue(app.screen(), condition.getAsBoolean());
    }

    /** Scrolls the list to a row and tells whether it shows the title. */
    static boolean showsRow(AppHost app, int position, String title) {
        RecyclerView list = app.activity().findViewById(R.id.recycler);
        // A RecyclerView only binds rows near the visible range, so the row must be scrolled in
        // and the layout settled before the screen text can contain it.
        list.scrollToPosition(position);
        app.settle();
        return app.screen().contains("row " + position + ": " + title);
    }

    /** The refresh item spins: in the action bar (looked at first, as the menu is built anew) or the options menu. */
    static boolean spinning(AppHost app) {
        // The decor view holds the action bar, so a spinning action view is found by walking it;
        // the menu titles cover the item when it sits in the overflow.
        return spinnerIn(app.activity().getWindow().getDecorView()) || app.optionsMenuTitles().contains("Refresh (spinning)");
    }

    /** A shown progress bar that is not a seek bar, in the view or below it. */
    private static boolean spinnerIn(View view) {
        // A SeekBar is itself a ProgressBar, so AbsSeekBar is excluded. isShown also requires
        // every ancestor to be visible.
        if (view instanceof ProgressBar && !(view instanceof AbsSeekBar) && view.isShown()) {
            return true;
        }
        // Depth-first through the children, stopping at the first shown spinner.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (spinnerIn(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    // ---- jobs more than one screen does the same way, checked the same way ---------------------------

    /** Tapping row 1 streams the URL track, tapping row 2 plays the live stream; the title follows each. */
    static void checkTappingTheUrlAndTheLiveRowPlaysThem(AppHost app, AudioService svc, String onlineUri,
            String onlineTitle, double wait) {
        // The caller's wait lets the URL track connect and start; the live row always gets two
        // seconds.
        app.tapRow(1).waitSeconds(wait);
        assertEquals(onlineUri, svc.getCurrentItem().uri);
        assertTrue(svc.isPlaying() && svc.isStreaming());
        assertTrue(app.screen().contains("track_title: " + onlineTitle));

        app.tapRow(2).waitSeconds(2);
        assertEquals("http://localhost:8765/stream", svc.getCurrentItem().uri);
        assertTrue(svc.isPlaying());
        assertTrue(app.screen().contains("track_title: Live tone radio"));
    }

    /** With row 0 playing: pause, play, next, prev, a seek, then Stop from the menu; service and controls follow. */
    static void checkControlBarPlaysPausesStepsThenSeeks_menuStops(AppHost app, String onlineUri, String onlineTitle,
            String bundledUri, double stepWait, int seekTo, String seekBarShows) {
        AudioService svc = app.service(AudioService.class);
        // The control shows the button for the next action, so a paused service shows (play) and a
        // playing one shows (pause).
        app.click("pause");
        assertTrue(svc.isPaused() && app.screen().contains("(play)"));
        app.click("play");
        assertTrue(svc.isPlaying() && app.screen().contains("(pause)"));
        app.click("next").waitSeconds(stepWait);
        assertEquals(onlineUri, svc.getCurrentItem().uri);
        assertTrue(app.screen().contains("track_title: " + onlineTitle));
        app.click("prev").waitSeconds(stepWait);
        assertEquals(bundledUri, svc.getCurrentItem().uri);
        app.seek("seekbar", seekTo);
        // The position must be at least the target, as playback may already have moved past it.
        assertTrue(svc.getPosition() >= seekTo);
        assertTrue(app.screen().contains(seekBarShows));
        checkStopFromTheMenu(app, svc);
    }

    /** With row 0 playing: pause, play, a seek to 600 (the screen then shows all given texts), next, prev, Stop. */
    static void checkControlBarPlaysPausesSeeksThenSteps_menuStops(AppHost app, String onlineUri, String onlineTitle,
            String bundledUri, String... shownAfterSeek) {
        AudioService svc = app.service(AudioService.class);
        app.click("pause");
        assertTrue(svc.isPaused() && app.screen().contains("(play)"));
        app.click("play");
        assertTrue(svc.isPlaying() && app.screen().contains("(pause)"));
        app.seek("seekbar", 600);
        assertTrue(svc.getPosition() >= 600);
        for (String shown : shownAfterSeek) {
            assertTrue(shown, app.screen().contains(shown));
        }
        app.click("next").waitSeconds(0.2);
        assertEquals(onlineUri, svc.getCurrentItem().uri);
        assertTrue(app.screen().contains("track_title: " + onlineTitle));
        app.click("prev").waitSeconds(0.2);
        assertEquals(bundledUri, svc.getCurrentItem().uri);
        checkStopFromTheMenu(app, svc);
    }

    private static void checkStopFromTheMenu(AppHost app, AudioService svc) {
        app.menu("Stop");
        assertTrue(svc.isStopped());
        // Stopping resets the seek bar to 0 of the track length and puts the play button back.
        assertTrue(app.screen().contains("(play)") && app.screen().contains("seek bar seekbar: 0/"));
    }

    /**
     * Shuffle from its button, off again from the menu (tint and stored mode follow); then the repeat button cycles
     * current song, all songs, off (its tint back to off) and the menu sets a repeat mode that is stored. Returns the
     * off tint.
     */
    static String checkShuffleAndRepeatFollowButtonsAndMenu(AppHost app, String repeatMenuTitle,
            String expectedRepeatMode) {
        // The shuffle step leaves shuffle off and repeat starts from off, so three taps go to
        // current song, then all songs, then off.
        String off = checkShuffleFollowsTheButtonAndTheMenu(app);
        app.click("indicator_repeat");
        assertEquals("Repeating current song", app.lastToast());
        app.click("indicator_repeat");
        assertEquals("Repeating all songs", app.lastToast());
        app.click("indicator_repeat");
        assertEquals("Repeat is off", app.lastToast());
        assertEquals(off, tint(app, "indicator_repeat"));
        // The choice in the Repeat submenu is stored at once under REPEAT_MODE.
        app.menu("Repeat").menu(repeatMenuTitle);
        assertEquals(expectedRepeatMode, modes().getString("REPEAT_MODE", null));
        return off;
    }

    /**
     * Shuffle from its button, off again from the menu (tint and stored mode follow); then the repeat button cycles
     * current song, all songs (stored), off, and "Current song" from the menu is stored.
     */
    static void checkShuffleAndRepeatAreStoredFromButtonsAndMenu(AppHost app) {
        checkShuffleFollowsTheButtonAndTheMenu(app);
        app.click("indicator_repeat");
        assertEquals("Repeating current song", app.lastToast());
        app.click("indicator_repeat");
        assertEquals("Repeating all songs", app.lastToast());
        // All songs is stored under its enum name ALL_TRACKS while the button cycles.
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        app.click("indicator_repeat");
        assertEquals("Repeat is off", app.lastToast());
        app.menu("Repeat").menu("Current song");
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
    }

    private static String checkShuffleFollowsTheButtonAndTheMenu(AppHost app) {
        // The tint before the tap is taken as the off tint; the on tint must differ from it and
        // turning shuffle off must bring it back.
        String off = tint(app, "indicator_shuffle");
        app.click("indicator_shuffle");
        assertEquals("Shuffle is on", app.lastToast());
        assertFalse(off.equals(tint(app, "indicator_shuffle")));
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        // The rows shown are the shuffled playlist's new order, as the adapter reads it.
        String screen = app.screen();
        // The adapter is the source of truth for the order, and the screen text is compared row by
        // row against it.
        TrackListAdapter rows = (TrackListAdapter) ((RecyclerView) app.activity().findViewById(R.id.recycler)).getAdapter();
        // Stops at the first row missing from the screen text, since only bound rows are rendered;
        // each row's line must hold that item's title.
        for (int i = 0, at; i < rows.getItemCount() && (at = screen.indexOf("row " + i + ": ")) >= 0; i++) {
            assertTrue(screen, screen.substring(at, screen.indexOf('\n', at)).contains(rows.getItem(i).title));
        }
        app.menu("Shuffle").menu("Off");
        assertEquals(off, tint(app, "indicator_shuffle"));
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        return off;
    }

    /** The options menu of a screen without a podcast row, and its "Go to current track" with nothing playing. */
    static void checkOptionsMenuOffersNoRefresh_goToCurrentTrackSaysThereIsNone(AppHost app) {
        // Without a podcast row there is no Refresh item, and both mode groups are expected at Off
        // when this runs.
        assertEquals(Arrays.asList("Share", "Shuffle", "Off (checked)", "On", "Repeat", "Off (checked)", "Current song",
                "All songs", "Go to current track", "Stop"), app.optionsMenuTitles());
        app.menu("Go to current track");
        assertEquals("No current track", app.lastToast());
    }

    /**
     * The refresh item expands the feed again with the spinner while the server is held, then the five rows are
     * saved with the shuffle and repeat modes set before.
     */
    static void checkRefreshExpandsAgainWithTheSpinnerAndKeepsTheModes(AppHost app, double relayWait,
            Function<Activity, PlaylistStatus> status, Supplier<Playlist> currentPlaylist) throws IOException {
        // Shuffle on from the button and All songs from the menu are set before the refresh, and
        // the saved list must still carry both afterwards.
        app.click("indicator_shuffle").menu("All songs");
        // The Gate holds the feed request so the spinner can be seen mid-refresh. relay lets the
        // request through, and closing the gate restores the proxy selector.
        try (Gate gate = new Gate()) {
            app.menu("Refresh").waitSeconds(0.5);
            assertTrue(spinning(app));
            gate.relay();
            app.waitSeconds(relayWait);
        }
        List<String> menu = app.optionsMenuTitles();
        assertFalse(spinning(app));
        // The menu is read after the refresh rebuilt it and must show both modes still checked.
        assertTrue(menu.toString(), menu.contains("On (checked)") && menu.contains("All songs (checked)"));
        assertEquals(PlaylistStatus.SAVED, status.apply(app.activity()));
        Playlist list = currentPlaylist.get();
        // Five rows as after the first expansion, with the modes set before carried into the new
        // list.
        assertEquals(5, list.size());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
    }

    /** The live stream's info (row 2): the progress dialog while the status page is held, then the dialog's text. */
    static String liveStreamInfoAfterTheProgressDialog(AppHost app, double relayWait) throws IOException {
        try (Gate gate = new Gate()) {
            // The long press asks for the stream's info while the Gate keeps the status request
            // open, so the progress dialog stays up to be checked.
            app.longPressRow(2, "Track info");
            assertTrue(dialog(app), dialog(app).contains("Getting track info"));
            gate.relay();
            app.waitSeconds(relayWait);
        }
        // The dialog text is read after the gate is closed, leaving the caller to check what the
        // answered request shows.
        return dialog(app);
    }

    /**
     * "Set as" row 0 (bundled) goes through both permissions, storage refused once and allowed when asked again; row
     * 1 (URL) is then set as ringtone; the live stream (row 2) is refused and nothing is set.
     */
    static void checkSetAsSoundThroughBothPermissions_aLiveStreamIsRefused(AppHost app, String bundledFile,
            String onlineFile, String firstSound, int firstType, String refusedSound, int refusedType) {
        // First attempt: the write-settings explanation is accepted with OK and write settings
        // allowed, then storage is denied, so no default is set for the type.
        app.longPressRow(0, "Set as " + firstSound);
        assertTrue(dialog(app).contains("allow this app to modify system settings"));
        app.dialogButton("OK").dialogButton("Allow").dialogButton("Deny").waitSeconds(1);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), firstType));
        // The second attempt needs only the storage Allow because the write-settings steps are not
        // asked again; the bundled file then becomes the default.
        app.longPressRow(0, "Set as " + firstSound).dialogButton("Allow").waitSeconds(2);
        assertEquals(bundledFile, soundFile(firstType));

        // Row 1 now goes through with no permission dialog, and the URL track's file becomes the
        // ringtone.
        app.longPressRow(1, "Set as ringtone").waitSeconds(2);
        assertEquals(onlineFile, soundFile(RingtoneManager.TYPE_RINGTONE));

        // A live stream is refused with a toast, and the type's default stays unset.
        app.longPressRow(2, "Set as " + refusedSound).waitSeconds(1);
        assertEquals("A live stream cannot be set as " + refusedSound + ".", app.lastToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), refusedType));
    }

    /** Sharing from a row, from the share action with nothing playing, and from it while a row plays. */
    static void checkShareFromARowThenTheShareAction(AppHost app, int row, String rowText, int playedRow,
            double playWait, String playedText) {
        app.longPressRow(row, "Share");
        assertEquals(rowText, sharedText(app));
        // With nothing playing, the share action shares the app line; after tapping playedRow it
        // shares that track's text.
        app.menu("Share");
        assertEquals("Listening to Fahd Arif 2020", sharedText(app));
        app.tapRow(playedRow).waitSeconds(playWait).menu("Share");
        assertEquals(playedText, sharedText(app));
    }

    /** Sharing row 1 (URL) and row 0 (bundled), then from the share action with nothing playing and with row 1. */
    static void checkShareFromBothRowsAndTheShareAction(AppHost app, String onlineText, String bundledText,
            double playWait) {
        app.longPressRow(1, "Share");
        assertEquals(onlineText, sharedText(app));
        // Row 1 is then both the played row and the source of the text expected while it plays.
        checkShareFromARowThenTheShareAction(app, 0, bundledText, 1, playWait, onlineText);
    }

    /**
     * Row 1's cache items (the "Current song" repeat set by the caller): a held download is cancelled; a download,
     * then play, pause, reset, stop from the file and delete it; "Download and play" plays from the file.
     */
    static void checkCacheItemsDownloadCancelPlayFromTheFileAndDelete(AppHost app, String onlineUri)
            throws IOException {
        // An empty prefix holds every request, so the first download is cancelled while it is in
        // flight.
        checkAHeldDownloadIsCancelled(app, "");
        app.longPressRow(1, "Download").waitSeconds(2);
        assertTrue(app.contextMenu(1).contains("Delete cached file"));
        AudioService svc = checkTheCachedRowPlaysPausesResetsAndStops(app, 0.3);
        // Deleting removes the menu item again, so the download-and-play that follows starts
        // without a cached file.
        app.longPressRow(1, "Delete cached file").waitSeconds(1);
        assertFalse(app.contextMenu(1).contains("Delete cached file"));

        // Download and play: the track starts once its file is there, and plays from that file.
        app.longPressRow(1, "Download and play").waitSeconds(1.5);
        assertEquals(onlineUri, svc.getCurrentItem().uri);
        // Not streaming shows the track was played from the downloaded file.
        assertTrue(svc.isPlaying() && !svc.isStreaming());
    }

    /** Row 1's download, held at the server (requests whose path starts with the prefix), is cancelled. */
    static void checkAHeldDownloadIsCancelled(AppHost app, String heldPathPrefix) throws IOException {
        // The held download cannot finish, so the menu shows Cancel download until the cancel;
        // closing the gate then drops the held request.
        try (Gate gate = new Gate(heldPathPrefix)) {
            app.longPressRow(1, "Download").waitSeconds(0.5);
            assertTrue(app.contextMenu(1).contains("Cancel download"));
            app.longPressRow(1, "Cancel download").waitSeconds(0.5);
            assertTrue(app.contextMenu(1).contains("Download"));
        }
    }

    /** Row 1's cache items with its file there: play (from the file, not streamed), pause, reset, stop. */
    static AudioService checkTheCachedRowPlaysPausesResetsAndStops(AppHost app, double playWait) {
        app.longPressRow(1, "Play").waitSeconds(playWait);
        AudioService svc = app.service(AudioService.class);
        assertTrue(svc.isPlaying() && !svc.isStreaming());
        app.longPressRow(1, "Pause");
        assertTrue(svc.isPaused());
        app.longPressRow(1, "Reset position");
        // Reset puts the position back to 0 while paused.
        assertEquals(0, svc.getPosition());
        app.longPressRow(1, "Stop");
        assertTrue(svc.isStopped());
        return svc;
    }

    /**
     * The feed expanded on the first open: its episodes are shown and it is saved; a second open shows the saved
     * file (its "Episode 1" rewritten). Returns the host of the second open.
     */
    static AppHost checkTheExpandedFeedIsSaved_aSecondOpenShowsTheFile(AppHost app, Class<? extends Activity> screen,
            File saved) throws IOException {
        // Rows 3 and 4 hold the first two episodes, so the podcast row was replaced by them;
        // showsRow scrolls each into view.
        assertTrue(showsRow(app, 3, "Episode 1") && showsRow(app, 4, "Episode 2"));
        assertFalse(spinning(app));
        assertTrue(saved.exists());
        // The screen is left fully before the file is edited, so the next open has to read the
        // file rather than keep the old list.
        app.back().back().waitSeconds(1);

        // Editing the saved file proves that the second open reads it instead of expanding the
        // feed again.
        rewrite(saved, "Episode 1", "Saved episode");
        app = AppHost.open(screen).waitSeconds(3);
        assertTrue(showsRow(app, 3, "Saved episode"));
        return app;
    }

    /**
     * With episode 2 (row 4) playing and episode 1's info open, a rotation keeps the dialog and the list position;
     * leaving saves the playlist with the current track.
     */
    static void checkRotationKeepsTheInfoDialogAndListPosition_leavingSavesThePlaylist(AppHost app,
            ToIntFunction<Activity> firstVisibleRow, String file) throws IOException {
        // Row 4 is scrolled in first so it can be tapped, which leaves the list's first visible
        // row above 0 for the rotation to keep.
        showsRow(app, 4, "Episode 2");
        app.tapRow(4).waitSeconds(0.3).longPressRow(3, "Track info").waitSeconds(1);
        int first = firstVisibleRow.applyAsInt(app.activity());
        assertTrue(first > 0);
        app.rotate().waitSeconds(2);
        assertTrue(app.screen(), dialog(app).contains("title_text: Episode 1"));
        app.dialogButton("OK");
        assertTrue(app.screen(), app.screen().contains("row " + first + ": "));
        app.back().waitSeconds(1);
        // The saved file records index 4, the track that was playing when the screen was left.
        assertEquals(4, savedPlaylist(file).getCurrentIndex());
    }

    /**
     * After a rotation the bundled track's info is still shown; leaving a screen without a podcast row (row 1 was
     * playing) saves list position and track in its preferences and writes no playlist file.
     */
    static void checkTheInfoOutlivedTheRotation_leavingSavesTheListPositionAndTrack(AppHost app, String screenName,
            String bundledTitle) {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(app.screen(), dialog(app).contains("title_text: " + bundledTitle));
        app.dialogButton("OK");
        assertTrue(app.screen(), app.screen().contains("row 0: " + bundledTitle));
        app.back().waitSeconds(0.5);
        SharedPreferences saved = context.getSharedPreferences(screenName, Context.MODE_PRIVATE);
        // listIndex 0 is the first visible row and currentTrack 1 is the row that was playing,
        // both stored in preferences named after the screen.
        assertEquals(0, saved.getInt("listIndex", -1));
        assertEquals(1, saved.getInt("currentTrack", -1));
        // No podcast row: the screen writes no playlist file.
        assertFalse(new File(context.getFilesDir(), screenName + "_playlist.json").exists());
    }

    /** A screen opened while its manager loads: no rows, the control bar says so, the share action shares the app. */
    static void checkNoPlaylistWhileTheManagerLoads(AppHost app, String control) {
        assertFalse(app.screen().contains("row 0"));
        app.click(control);
        assertEquals("No playlist", app.lastToast());
        app.menu("Share");
        assertEquals("Listening to Fahd Arif 2020", sharedText(app));
    }

    /** The screen opened while its manager is loading, so with no playlist until the manager answers. */
    static AppHost openWhileTheManagerLoads(Class<? extends Activity> screen) {
        // commit writes synchronously, so the LOADING status is stored before the screen opens.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.lorrerel.fahd_arif2020." + screen.getSimpleName() + ".PlaylistManager",
                        Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        return AppHost.open(screen);
    }

    /**
     * Track info pending for a bundled track while the screen has no playlist (its manager loads), as a rotation
     * restores it: the progress dialog gives way to the item's own text.
     */
    static void checkBundledTrackInfoWithoutAPlaylistShowsTheItem(AppHost app, BiConsumer<Activity, AudioItem> pend) {
        // A bundled item built here is handed to the screen through pend, as if a request for its
        // info had survived a rotation.
        AudioItem item = new AudioItem();
        item.source = AudioItem.SourceType.ASSET;
        item.uri = "tone.wav";
        item.title = "Pending tone";
        item.description = "Asked for before the turn.";
        pend.accept(app.activity(), item);
        // Dialog 3 is the track info progress dialog; with a bundled item pending it is expected
        // to show that item's text without any network wait.
        app.activity().showDialog(3);
        app.settle();
        String dialog = dialog(app);
        assertTrue(dialog, dialog.contains("title_text: Pending tone") && dialog.contains("Asked for before the turn."));
        app.dialogButton("OK");
    }

    /**
     * A saved list that cannot be read, loaded while no screen listens (as the service's restore asks): the load
     * ends in ERROR_LOADING, so the screen then opens with its rows instead of waiting for it.
     */
    static AppHost checkAnUnreadableListLoadedUnseenEndsInAnError(int launcherRow, String file, Intent load,
            Function<ContextWrapper, PlaylistStatus> status) throws IOException {
        ContextWrapper context = RuntimeEnvironment.getApplication();
        // Truncated JSON, written straight into the app's files directory under the screen's
        // playlist file name.
        Files.write(new File(context.getFilesDir(), file).toPath(), "{\"id\":".getBytes(StandardCharsets.UTF_8));
        AppHost app = AppHost.launch();
        // The load request goes to the service while only the launcher is open.
        context.startService(load);
        app.waitSeconds(1);
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(context));
        app.tapRow(launcherRow);
        // The screen is expected to show its rows rather than wait for a load, and is polled
        // because the rows may appear after opening.
        waitFor(app, () -> app.screen().contains("row 0: "));
        return app;
    }

    /** Row 0 played and paused, the screen left and opened again from its launcher row: it takes up the paused track. */
    static void checkAPausedServiceIsTakenUpOnReopen(AppHost app, int launcherRow, String bundledTitle,
            String bundledUri) {
        app.tapRow(0).waitSeconds(0.2).click("pause");
        // Back returns to the launcher and the same row reopens the screen, which must take up the
        // paused service's track: its title, the play button, the "/1000" seek bar text and no
        // disabled control.
        app.back().tapRow(launcherRow);
        String screen = app.screen();
        assertTrue(screen, screen.contains("track_title: " + bundledTitle) && screen.contains("(play)")
                && screen.contains("/1000") && !screen.contains("(disabled)"));
        AudioService svc = app.service(AudioService.class);
        app.click("play");
        // Play resumes rather than restarts, as the position is already past 0.
        assertTrue(svc.isPlaying() && svc.getPosition() > 0);
        assertEquals(bundledUri, svc.getCurrentItem().uri);
    }

    /**
     * The saved track whose asset is missing (row 0): its info shows the item's text, playing it fails and stops;
     * then the info dialog with no pending item closes with the error message.
     */
    static void checkAMissingAssetsInfoAndPlaybackError_aRequestWithoutItemFails(AppHost app) {
        app.longPressRow(0, "Track info").waitSeconds(0.5);
        assertTrue(dialog(app), dialog(app).contains("title_text: Lost tone") && dialog(app).contains("It is gone."));
        // Tapping the row tries to play the missing asset; the service ends stopped and the
        // control bar does not take the track's title.
        app.dialogButton("OK").tapRow(0).waitSeconds(0.5);
        assertTrue(app.service(AudioService.class).isStopped());
        assertFalse(app.screen().contains("track_title: Lost tone"));

        // The progress dialog with no track pending closes with the error message.
        checkTrackInfoWithoutAPendingItemClosesWithTheMessage(app);
    }

    /** Dialog 3 (track info progress) shown with no item pending closes with the error message. */
    static void checkTrackInfoWithoutAPendingItemClosesWithTheMessage(AppHost app) {
        app.activity().showDialog(3);
        app.settle();
        // With no item pending the dialog is not left open: it is dismissed with a toast.
        assertEquals("Unable to get track info", app.lastToast());
        assertNull(app.openDialog());
    }

    /** Refused write-settings (cancelled, denied) or storage permission: nothing set as the given sound. */
    static void checkRefusedWriteSettingsOrStoragePermissionSetsNothing(AppHost app, String setAsTitle, int type) {
        refuseWriteSettingsThenStorage(app, setAsTitle);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type));
        assertNull(app.service(SetRingtoneService.class));
    }

    /**
     * Refused permissions, then storage removed, set nothing (the latter with its message); a device without a phone
     * offers no ringtone.
     */
    static void checkRefusedPermissionsNoStorageOrNoPhoneSetNothing(AppHost app) {
        Context context = RuntimeEnvironment.getApplication();
        refuseWriteSettingsThenStorage(app, "Set as ringtone");
        assertNull(app.service(SetRingtoneService.class));
        // The alarm attempt then shows only the storage Allow, and the removed storage makes it
        // end in the toast without starting SetRingtoneService.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        app.longPressRow(0, "Set as alarm sound").dialogButton("Allow").waitSeconds(1);
        assertEquals("Unable to set alarm sound: external storage is not available.", app.lastToast());
        assertNull(app.service(SetRingtoneService.class));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));

        // Without a phone, the ringtone choice disappears from the context menu.
        shadowOf(context.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(app.contextMenu(0).contains("Set as ringtone"));
    }

    /** Row 0's "Set as": the explanation cancelled, then write-settings denied, then storage denied. */
    private static void refuseWriteSettingsThenStorage(AppHost app, String setAsTitle) {
        // Cancel on the explanation must not open the system settings screen.
        app.longPressRow(0, setAsTitle).dialogButton("Cancel");
        assertNull(app.lastStartedActivity());
        // OK then Deny refuses write settings; the next try passes write settings with Allow and
        // refuses storage with Deny.
        app.longPressRow(0, setAsTitle).dialogButton("OK").dialogButton("Deny").waitSeconds(1);
        app.longPressRow(0, setAsTitle).dialogButton("OK").dialogButton("Allow").dialogButton("Deny").waitSeconds(1);
    }

    /**
     * The network path to the media server (localhost:8765), as an HTTP proxy for the requests whose path starts
     * with a prefix (all requests when none is given; others go to the server directly). It holds each request, as
     * a server that does not answer yet, until relay() passes it on, drop() cuts it off (a server that is gone) or
     * answerNotFound() answers 404; closing drops what is still held. It counts the requests it got.
     */
    static final class Gate extends ProxySelector implements AutoCloseable {
        /**
         * How held requests are answered. DROP is the default, so closing a gate with no decision
         * drops them.
         */
        private enum Answer { RELAY, DROP, NOT_FOUND }

        /**
         * Counts requests whose head was read completely, whether or not a decision has come.
         */
        final AtomicInteger requests = new AtomicInteger();
        /**
         * The selector in place when the gate was made, which close puts back.
         */
        private final ProxySelector previous = ProxySelector.getDefault();
        /**
         * Port 0 on loopback; the app's connections for matching paths come here instead of going
         * to the server.
         */
        private final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * One count for all requests: the first decision releases every held request and also
         * applies to any that arrive later.
         */
        private final CountDownLatch decided = new CountDownLatch(1);
        private final String pathPrefix;
        /**
         * volatile, and written before the latch counts down, so waiting threads read the decided
         * answer.
         */
        private volatile Answer answer = Answer.DROP;

        Gate() throws IOException {
            this("");
        }

        Gate(String pathPrefix) throws IOException {
            this.pathPrefix = pathPrefix;
            // The accept loop runs on a daemon thread and hands each connection to its own daemon
            // thread, so a held request neither blocks the others nor keeps the JVM alive. Closing
            // the server socket makes accept throw, which ends the loop.
            daemon(() -> {
                try {
                    while (true) {
                        Socket client = proxy.accept();
                        daemon(() -> answer(client));
                    }
                } catch (IOException closed) {
                    // the gate is closed
                }
            });
            // Installed last, once the listener is running; this changes the proxy choice for the
            // whole process.
            ProxySelector.setDefault(this);
        }

        void relay() {
            decide(Answer.RELAY);
        }

        void drop() {
            decide(Answer.DROP);
        }

        void answerNotFound() {
            decide(Answer.NOT_FOUND);
        }

        private void decide(Answer how) {
            answer = how;
            decided.countDown();
        }

        private static void daemon(Runnable work) {
            Thread thread = new Thread(work);
            thread.setDaemon(true);
            thread.start();
        }

        private void answer(Socket client) {
            try (Socket app = client) {
                StringBuilder head = new StringBuilder();
                InputStream from = app.getInputStream();
                // Reads one byte at a time until the blank line that ends the header; a connection
                // closed early returns without being counted.
                while (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n")) {
                    int b = from.read();
                    if (b < 0) {
                        return;
                    }
                    head.append((char) b);
                }
                requests.incrementAndGet();
                // Blocks here until relay, drop, answerNotFound or close.
                decided.await();
                OutputStream to = app.getOutputStream();
                // DROP writes nothing, and the socket closing at the end of the try is what the
                // app sees as a server that has gone away.
                if (answer == Answer.NOT_FOUND) {
                    to.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else if (answer == Answer.RELAY) {
                    // Connection and Proxy-Connection headers are removed and Connection: close is
                    // added, so the server closes after one response and the copy loop below ends
                    // at end of stream.
                    String request = head.toString().replaceAll("(?im)^(proxy-)?connection:.*\r\n", "")
                            .replaceFirst("\r\n\r\n$", "\r\nConnection: close\r\n\r\n");
                    try (Socket server = new Socket("localhost", 8765)) {
                        server.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
                        InputStream back = server.getInputStream();
                        byte[] buffer = new byte[8192];
                        // Copies the response back unchanged until the server closes.
                        for (int n; (n = back.read(buffer)) >= 0; ) {
                            to.write(buffer, 0, n);
                        }
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the app gave up on the request, or the gate dropped it
            }
        }

        @Override
        public List<Proxy> select(URI uri) {
            // A null path, or one that does not start with the prefix, goes direct; the empty
            // prefix matches every path.
            return Collections.singletonList(uri.getPath() != null && uri.getPath().startsWith(pathPrefix)
                    ? new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()) : Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }

        @Override
        public void close() throws IOException {
            // The previous selector is restored before the listener closes, so new requests no
            // longer reach a closed port. Counting the latch down releases any undecided requests
            // with DROP.
            ProxySelector.setDefault(previous);
            decided.countDown();
            proxy.close();
        }
    }
}
