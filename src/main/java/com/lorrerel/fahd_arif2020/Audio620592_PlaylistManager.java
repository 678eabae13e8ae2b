/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome to in-process listeners through LocalBroadcastManager.
 * onHandleIntent dispatches on the intent action to loadPlaylist, an inline expansion step or
 * savePlaylist. Each step records a PlaylistStatus through setStatus, which keeps it in a field
 * and in private SharedPreferences so the static isLoading, isSaving and isExpanding queries can
 * read it from any context. The loaded or expanded playlist is held in the static currentPlaylist,
 * which a save writes out. Cancellation arrives through onStartCommand or onDestroy on the main
 * thread, which is why the in-progress store, builder and flags are volatile.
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
public class Audio620592_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by the static accessors; replaced after a successful load or
     * expansion, and the playlist that ACTION_SAVE writes.
     */
    private static Playlist currentPlaylist;

    // During loading, saving or expanding, these members store the current state.
    // They are used to cancel the operation if the service is destroyed or a
    // cancel request arrives.
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.Builder expander;
    /**
     * Once set by ACTION_CANCEL it stays true for this instance, so later loads report
     * CANCELLED_LOADING and later expansions CANCELLED_EXPANDING.
     */
    private volatile boolean cancelRequested;

    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast send its
     * name, and onDestroy reads it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Obtained in onCreate; every broadcast goes through it, so they reach only receivers
     * registered in this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio620592_PlaylistManager() {
        super("Audio620592_PlaylistManager");
    }

    final static String ACTION_LOAD = "com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager.action.LOAD";
    final static String ACTION_EXPAND = "com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager.action.EXPAND";
    final static String ACTION_SAVE = "com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager.action.SAVE";
    final static String ACTION_CANCEL = "com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager.action.CANCEL";

    final static String ACTION_PLAYLIST_LOADED = "com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final static String ACTION_PLAYLIST_NOT_LOADED = "com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final static String ACTION_PLAYLIST_EXPANDED = "com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final static String ACTION_PLAYLIST_SAVED = "com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager.broadcast.PLAYLIST_SAVED";
    final static String ACTION_ERROR = "com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager.broadcast.ERROR";

    final static String EXTRA_FILENAME = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME";
    final static String EXTRA_PLAYLIST_ID = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.PLAYLIST_ID";
    final static String EXTRA_FILES_RES_ID = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_MAX_AGE = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String EXTRA_STATUS = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.STATUS";
    final static String EXTRA_SAVE_AFTER_EXPANDING = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Helper method for creating an intent to load a playlist.
     * @param context Context
     * @param filename Name of the file to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The component class makes this an explicit intent for this service; a maxAge of 0 tells
        // loadPlaylist to accept a file of any age, whereas an intent without the extra gets the
        // one-day default in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio620592_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file.
     * Uses {@code playlistStore} to keep a reference to the playlist store. This
     * allows the store to be cancelled if the service is destroyed.
     * @param filename the name of the file to read from
     * @param maxAge maximum age of the file. Older files won't be loaded.
     *               0 or less means no restriction.
     * @return The loaded playlist, or {@code null} if no playlist was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before reading so that a cancel from onStartCommand or onDestroy can
        // mark this store CANCELLED mid-load.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // Taken before the read, so the age below is measured from when loading began.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled read returns null and leaves the status as the caller set it; a
                // failed one sets ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
                    long age = now - playlistStore.timestamp;
                    // With maxAge 86,400,000 (one day) and a timestamp two hours before now, age
                    // is 7,200,000 and the file is FRESH; a timestamp later than now gives a
                    // negative age, which is STALE unless maxAge is 0 or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist only on this fresh path, not for
                        // stale or failed reads.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than an error; it still yields
                // null, so onHandleIntent sends ACTION_PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than an instance field, so it works from any context even
     * with no service instance running; with no stored key it returns UNKNOWN, and Enum.valueOf
     * throws IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {
            String key = "STATUS";
            if (preferences.contains(key)) {
                String statusName = preferences.getString(key, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }


    /**
     * The same string as the SharedPreferences file name used by readStatus and saveStatusPref,
     * followed by a dot.
     */
    static public String getKeyPrefix() { return "com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager."; }


    /**
     * Replaces the playlist that ACTION_SAVE writes and ACTION_EXPAND starts from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast carrying the filename if there is one.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field like a load; onDestroy leaves it alone because the status is
            // SAVING, but an ACTION_CANCEL still marks it CANCELLED.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here avoids the error path below; an IOException instead falls through
                // to ERROR_SAVING.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes to both places: the field for this instance and preferences for the
     * static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                "com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit returns only after the write, so the status is stored before the
                // broadcast that callers send next.
                editor.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR with the current status name, which tells receivers what failed, for
     * example ERROR_SAVING or CANCELLED_LOADING; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so a caller checking either
        // one sees an expansion as busy.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If a store operation (other than a save) or an expansion is still in
        // progress when the service is being destroyed, cancel it.
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null &&
                (playlistStore.isLoading() || playlistStore.isSaving())) {
            // Setting the state directly is how cancellation reaches the store; loadPlaylist then
            // treats isCancelled() as no result, and onHandleIntent reports CANCELLED_LOADING.
            playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * @param intent The value passed to {@link
     *               Context#startService(android.content.Intent)}.
     *               Handles the ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE actions.
     */

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))  {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Absent the extra, maxAge defaults to 1000*60*60*24 = 86,400,000 ms, one day;
                // createLoadIntent sets 0 instead.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel wins even if a
                    // playlist was read.
                    if (cancelRequested || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(ACTION_PLAYLIST_LOADED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast so a receiver
                            // calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            messageIntent.putExtra(EXTRA_FILENAME, filename);
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING; the status extra tells
                        // receivers which one.
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        messageIntent.putExtra(EXTRA_STATUS, status.name());
                        messageIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    Playlist expanded = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename disables saving; a null filename with the flag set still
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            "".equals(saveAfterExpandingFilename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand or onDestroy can cancel it while
                            // tracks are added.
                            expander = new Playlist.Builder(
                                    current.id,
                                    current.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist so the expanded one
                                // keeps its description, image, author and category along with the
                                // id and title given to the constructor.
                                Playlist.Builder builder = expander;
                                builder.description = current.description;
                                builder.imageName = current.imageName;
                                builder.author = current.author;
                                builder.category = current.category;
                                expanded = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel that arrived during building overrides a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, since
                        // currentPlaylist is swapped to the expanded one only below.
                        AudioService.onPlaylistExpanded(current);
                        if (expanded != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saves the expanded playlist directly rather than through
                            // currentPlaylist; the stored status then moves on from EXPANDED to
                            // SAVED or ERROR_SAVING.
                            savePlaylist(expanded, saveAfterExpandingFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand and no id
                    // to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds, so a save before any load, expansion or
                // setCurrentPlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the running request.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, which also runs onDestroy and its cancellation of the
            // store and builder.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass and reaches onHandleIntent, where it
        // is ignored.
        return super.onStartCommand(intent, flags, startId);
    }
}
