/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Load reads a Playlist.PlaylistStore from a
 * file, rejects it when it is older than a max age, and publishes the result as the static current
 * playlist. Expand rebuilds the current playlist with tracks from four string-array resources and
 * can then save it; save writes the current playlist back to a file. Every status change goes
 * through setStatus, which keeps it in a field and commits it to private SharedPreferences, so the
 * static getStatus helpers can query it from any ContextWrapper. A cancel intent is caught in
 * onStartCommand on the main thread, so it can flag the store and builder that the worker thread
 * is still using.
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

public class Audio620586_PlaylistManager extends IntentService {
    public static final String ACTION_SAVE = "com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager.action.SAVE";
    public static final String ACTION_LOAD = "com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLSECS = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = "com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager.action.EXPAND";
    public static final String EXTRA_PLAYLIST_ID = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, i.e. 24 hours; onHandleIntent uses it when a load
     * intent carries no max-age extra.
     */
    public static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * loadPlaylist applies the age check only for positive values, so 0 accepts stored data of any
     * age.
     */
    public static final long NO_MAX_AGE_MILLISECS = 0L;
    private static final String BROADCAST_PLAYLIST_LOADED = "com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ERROR = "com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String SHARED_PREFS_PLAYLIST_STATUS_NAME = "com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager";
    private static final String SHARED_PREFS_PLAYLIST_STATUS_KEY = "STATUS";
    /**
     * Shared by all instances of the service; set after a successful load or expand and read by
     * expand and save, so neither has a playlist to work on until one of those has run.
     */
    private static Playlist currentPlaylist;
    /**
     * Read by broadcastError and by the not-loaded broadcast; getStatus returns the persisted
     * copy, not this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Set only by a cancel intent and never cleared in this class, so it stays true for every
     * later intent this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Kept after an expand finishes, so the load branch also sees it when checking for
     * cancellation.
     */
    private volatile Playlist.Builder expandBuilder;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Reads the persisted status rather than the instance field, so callers need no service
     * instance; it returns UNKNOWN when nothing has been stored yet. putStatus stores name(),
     * which valueOf maps back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(
                SHARED_PREFS_PLAYLIST_STATUS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREFS_PLAYLIST_STATUS_KEY)) {
                String s = prefs.getString(SHARED_PREFS_PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                ps = PlaylistStatus.valueOf(s);
            }
        }
        return ps;
    }

    public static String getKeyPrefix() {
        return SHARED_PREFS_PLAYLIST_STATUS_NAME + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio620586_PlaylistManager() {
        super("Audio620586_PlaylistManager");
    }

    /**
     * The load uses NO_MAX_AGE_MILLISECS, so the file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audio620586_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLSECS, NO_MAX_AGE_MILLISECS);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio620586_PlaylistManager.EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name always goes in so receivers can tell which failure happened; filename and id
     * are added only when known.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * These checks read the persisted status, so they report the last status any instance
     * committed rather than live progress.
     */
    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null on cancel, store error, stale data, a missing file or an I/O error. After a
     * cancel the status is left unchanged; a store error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before the load, so the time spent reading the file does not
                // count toward the age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistStore.isCancelled() || playlistStore.hasError()) return playlist;
                // Example: with a max of 86,400,000 and a timestamp 90,000,000 ms before now, age
                // is 90,000,000 > max, so the result is STALE. A timestamp after now gives a
                // negative age and is also STALE.
                long age = now - playlistStore.timestamp;
                if ((maxAgeInMillisecs > 0) && ((age < 0) || (age > maxAgeInMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistStore.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sets currentPlaylist and sends the
                // loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename fails at once with ERROR_SAVING, and no
        // store is created.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any store left from an earlier load, so a cancel arriving now flags this
            // save store.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and the persisted copy together; commit writes synchronously, so a
     * getStatus call made afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(SHARED_PREFS_PLAYLIST_STATUS_KEY, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, so broadcasts sent from the worker thread
        // have a manager ready.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The store is flagged as cancelled only when the status is not SAVING and the store
        // reports that it is loading or saving.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isLoading() || playlistStore.isSaving()) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }
        if (expandBuilder != null) {
            if (expandBuilder.isRunning() || expandBuilder.isPending()) {
                expandBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_PLAYLIST_STATUS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before the filename is validated, so a status query made
                // during the load sees it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents not built by createLoadIntent fall back to the 24-hour default.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLSECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // expandBuilder can remain from an earlier expand in the same instance, so a
                    // cancelled builder there also turns this load into CANCELLED_LOADING.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (expandBuilder != null) && expandBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                        // when the store was cancelled.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist existingPlaylist = getCurrentPlaylist();
                String id = null;
                if (existingPlaylist != null) {
                    id = existingPlaylist.id;
                    // Each resource id defaults to 0 when the extra is absent; all four must name
                    // real string arrays because getStringArray is called on each of them.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test; if the flag is set, savePlaylist then
                    // ends with ERROR_SAVING.
                    if (!("".equals(filename))) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        // no playlist is built; the checks below still run
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                    } else if (existingPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts fresh from the existing id and title, and tracks
                            // are added from the four resource arrays.
                            expandBuilder = new Playlist.Builder(existingPlaylist.id, existingPlaylist.title);
                            if (expandBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Description, category, author and image name carry over, so the expanded
                                // playlist keeps the existing metadata along with its id and title.
                                expandBuilder.description = existingPlaylist.description;
                                expandBuilder.category = existingPlaylist.category;
                                expandBuilder.author = existingPlaylist.author;
                                expandBuilder.imageName = existingPlaylist.imageName;
                                playlist = expandBuilder.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel from onStartCommand that arrives while the builder runs is caught
                    // here and reported as CANCELLED_EXPANDING.
                    if ((expandBuilder != null) && expandBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the pre-expansion playlist, before currentPlaylist
                        // is replaced below.
                        AudioService.onPlaylistExpanded(existingPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs inline on this worker thread, so SAVED or ERROR_SAVING
                        // follows EXPANDED within the same intent.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // Expanding needs a current playlist from an earlier load or expand; without
                    // one, no id is known to put in the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before any checks; savePlaylist then replaces it with SAVED on
                // success or ERROR_SAVING on failure.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it reaches work the
            // worker thread is still doing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expandBuilder != null)
                    expandBuilder.cancel();
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on to IntentService.
        return super.onStartCommand(intent, flags, startId);
    }
}
