/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-app receivers as a local broadcast. Each step records a
 * PlaylistStatus in two places: the volatile field and private SharedPreferences. Because of this,
 * static helpers such as getStatus and isLoadingOrExpanding can check progress from any
 * ContextWrapper. The playlist that was loaded or expanded is kept in a static field, and expand
 * and plain save read from it, so a load (or setLoadedPlaylist) has to come first. A cancel is
 * handled in onStartCommand on the main thread. It sets flags and marks the store and builder, and
 * the worker checks these after each step.
 */
package com.lorrerel.fahd_arif2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio620589_PlaylistManager extends IntentService {
    /**
     * Each action is the shared prefix plus a suffix, e.g. ACTION_LOAD is getActionPrefix()
     * followed by "action.LOAD".
     */
    private static final String ACTION_CANCEL = Audio620589_PlaylistManager.getActionPrefix() + "action.CANCEL";
    private static final String ACTION_LOAD = Audio620589_PlaylistManager.getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = Audio620589_PlaylistManager.getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = Audio620589_PlaylistManager.getActionPrefix() + "action.SAVE";
    /**
     * Set in onCreate, which the service lifecycle runs before any intent reaches onHandleIntent,
     * so every broadcast method can use it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * these actions.
     */
    static final String BROADCAST_ERROR = Audio620589_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = Audio620589_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio620589_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = Audio620589_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = Audio620589_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String EXTRA_STATUS = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The SharedPreferences file where the last status is stored under PREFS_STATUS, as the enum
     * constant's name.
     */
    static final String PREFS_NAME = "com.lorrerel.fahd_arif2020.Audio620589.PlaylistManager";
    static final String PREFS_STATUS = "STATUS";

    /**
     * Holds the value most recently passed to setStatus. It is volatile because onDestroy reads it
     * on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist survives when one service instance is destroyed and a later one is
     * created; expand and save read it, and the loaded and expanded broadcasts replace it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set only by a cancel intent in onStartCommand and read by the worker after loading and at
     * the start of expanding.
     */
    private volatile boolean cancelled;
    /**
     * Volatile references to the builder and store in progress, so that onStartCommand and
     * onDestroy on the main thread can cancel work that the worker thread is running.
     */
    private volatile Playlist.Builder playlistBuilder;
    private volatile Playlist.PlaylistStore playlistStore;

    public Audio620589_PlaylistManager() {
        super("Audio620589_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. A load intent without this
     * extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio620589_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null when the file is stale, missing, unreadable or the load is
     * cancelled; in each case except cancel it sets a matching status first.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field before load() so a cancel from onStartCommand can mark this very
        // store CANCELLED while it reads.
        this.playlistStore = new Playlist.PlaylistStore();

        Playlist playlist = null;

        if (this.playlistStore != null) {
            try {
                // Taken before load() so the time spent opening is not counted in the file's age.
                final long nowMillisecs = System.currentTimeMillis();

                playlistStore.load(this, filename);

                // Unreadable content sets ERROR_LOADING. A cancel returns null without changing
                // status; the caller's cancel check in onHandleIntent does the reporting.
                if (playlistStore.isCancelled() || this.playlistStore.hasError()) {
                    if (this.playlistStore.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // With maxAgeMillisecs 86,400,000, now 100,000,000 and timestamp 10,000,000, the
                // age is 90,000,000, which is over the limit, so the status is STALE. A timestamp
                // later than now gives a negative age and is also STALE.
                final long fileAgeMillisecs = nowMillisecs - playlistStore.timestamp;
                if (maxAgeMillisecs > 0L && (fileAgeMillisecs < 0L || fileAgeMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);

                    return null;
                } else {
                    playlist = this.playlistStore.toPlaylist(this);
                }

                // FRESH is stored and AudioService is told before onHandleIntent decides between
                // the loaded broadcast and the cancelled broadcast.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // This catch has to come before the IOException catch, because Java rejects
                // catching a subclass after its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        // Still null here if an exception set NOT_FOUND or ERROR_LOADING.
        return playlist;
    }

    /**
     * Reads the persisted name, so callers see the worker's latest setStatus without a reference
     * to the service. If there is no entry, the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Yields "com.lorrerel.fahd_arif2020.Audio620589.PlaylistManager.", the namespace for actions
     * and broadcasts; the extras use their own literal keys.
     */
    public static String getActionPrefix() {
        return "com.lorrerel.fahd_arif2020.Audio620589" + "." + "PlaylistManager" + ".";
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio620589_PlaylistManager.loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends with ERROR_SAVING and an error
        // broadcast that has no playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        // While status is SAVING, onDestroy leaves the store alone, so a write that is under way
        // is not marked cancelled there.
        setStatus(PlaylistStatus.SAVING);

        // Replaces any store left from loading, so a cancel arriving now marks the store doing
        // this write.
        this.playlistStore = new Playlist.PlaylistStore(playlist);

        if (this.playlistStore == null) {
            return;
        }

        try {
            this.playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * The field comes first because broadcastError and broadcastPlaylistNotLoaded read
     * this.status, so each caller sets status before it broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so the new status is
                // persisted before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers can tell failures such as ERROR_LOADING,
     * CANCELLED_LOADING and ERROR_SAVING apart; the filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read SharedPreferences through getStatus, so they work even when no service
     * instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The store is marked cancelled only when it is loading or saving and status is not SAVING;
     * the builder is cancelled only while pending or running.
     */
    @Override
    public void onDestroy() {
        // Cancel this operation on the playlist store if possible
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null) {
            if (this.playlistStore.isLoading() || this.playlistStore.isSaving()) {
                this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }

        // Cancel this operation on the playlist builder if possible
        if (this.playlistBuilder != null &&
                (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning()))
            this.playlistBuilder.cancel();

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before reading, so isLoadingOrExpanding returns true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default is 24 × 60 × 60 × 1000 = 86,400,000 ms;
                // createLoadIntent always sets 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Any of the three cancel signals overrides the result: even a playlist that
                // loaded is reported as CANCELLED_LOADING and not broadcast as loaded.
                if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) ||
                        (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // The status already set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
                    // goes out in the broadcast as the reason.
                    broadcastPlaylistNotLoaded(filename);
                }

                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Comes from an earlier load, expand or setLoadedPlaylist; without one, expanding
                // ends at once with ERROR_EXPANDING.
                final Playlist playlist = loadedPlaylist;
                Playlist newPlaylist = null;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                // Captured for the error broadcasts below.
                final String playlistId = playlist.id;

                // These resource ids name four string arrays, which are read below and passed
                // together to addTracks.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // False when the filename is empty or the extra is absent. A null filename passes
                // this test, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (this.cancelled) {
                    // No return here: the checks below still run and report again
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlist.id);
                } else {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The new builder keeps the old id and title and copies description,
                        // category, author and image; the tracks from the four arrays are then
                        // added.
                        this.playlistBuilder = new Playlist.Builder(playlist.id, playlist.title);
                        if (this.playlistBuilder != null) {
                            final String[] files;
                            final String[] titles;
                            final String[] descriptions;
                            final String[] trackTypes;

                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            this.playlistBuilder.description = playlist.description;
                            this.playlistBuilder.category = playlist.category;
                            this.playlistBuilder.author = playlist.author;
                            this.playlistBuilder.imageName = playlist.imageName;

                            newPlaylist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that reached the builder while it was building drops the result and
                // reports CANCELLED_EXPANDING.
                if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);
                    // broadcastPlaylistExpanded also puts newPlaylist into the static field, so a
                    // later ACTION_SAVE writes the expanded list.
                    broadcastPlaylistExpanded(newPlaylist);

                    if (saveAfterExpanding) {
                        // Runs in the same worker call, so the status goes from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        this.savePlaylist(newPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or overwrites it with ERROR_SAVING when the
                // playlist or filename is invalid.
                setStatus(PlaylistStatus.SAVING);

                this.savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

                return;
            }

            // Cancelling is handled in onStartCommand
            if (ACTION_CANCEL.equals(action)) {
                return;
            }

        }

    }

    /**
     * Runs on the main thread for every startService call, so a cancel takes effect at once
     * instead of waiting behind queued work. The intent still goes to super, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                // Cancel this operation on the playlist store if it is in progress
                if (this.playlistStore != null)
                    this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;

                // Cancel this operation on the playlist builder if it is in progress
                if (this.playlistBuilder != null)
                    this.playlistBuilder.cancel();

                // Asks the service to stop; onDestroy then also cancels the store and builder
                // where its conditions hold.
                stopSelf();
            }

        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The static field is set before the broadcast, so receivers can read it with
            // getLoadedPlaylist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            loadedPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            this.broadcaster.sendBroadcast(intent);
        }
    }

}
