/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and records progress as a status name in private
 * shared preferences that other components poll through the static readers. A load keeps a stored
 * playlist only if its timestamp is within a maximum age, and a successful load or expansion
 * becomes the shared static lastPlaylist. Expand and save intents work on that playlist, so they
 * depend on an earlier load or setLastPlaylist call. A cancel intent is acted on in onStartCommand
 * on the main thread, where it flags the in-flight loader and builder, and the worker checks those
 * flags after each step.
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
public class Audio620588_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives each service instance, which is destroyed once its queue empties;
	 * written by the loaded and expanded broadcasts and by setLastPlaylist, read by expand and
	 * save.
	 */
	private static Playlist lastPlaylist = null;
	private static final String ACTION_PREFIX = "com.lorrerel.fahd_arif2020.Audio620588.PlaylistManager.";
	private static final String PREFS_NAME = "com.lorrerel.fahd_arif2020.Audio620588.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.lorrerel.fahd_arif2020.PlaylistManager.extra.";
	/**
	 * Broadcast actions for listeners; the error broadcast carries the current status name plus
	 * the filename or playlist id when known.
	 */
	private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Request actions queued to onHandleIntent; only CANCEL is also handled before queuing.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Absent, onHandleIntent uses a 24 hour default; createLoadIntent stores 0, which turns the
	 * age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Ids of string-array resources used to expand; a missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistStore loader;	
	private volatile Playlist.Builder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing here resets it, so it stays set for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	
    public Audio620588_PlaylistManager() {
        super("Audio620588_PlaylistManager");
    }
    
    /**
     * Age 0 makes loadPlaylist accept any timestamp, even one later than now.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio620588_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId)
	{	
		// Runs before the intent is queued, so a cancel reaches a request already running in
		// onHandleIntent; super still queues it, and onHandleIntent ignores it.
		if (intent != null) {	// Failsafe
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				/*
				 * We'll interrupt loader thread and then stop service ASAP.
				 */
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		/*
		 * Interrupt loader thread if running
		 */
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		/*
		 * Interrupt builder thread if running
		 */
		if (builder != null && (builder.isRunning() || builder.isPending()))
			builder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24*60*60*1000 = 86,400,000 ms, used only when the intent has no age extra.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);	// 24 hours	
				Playlist playlist;
				if (filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation can come from the flag, the loader state or a builder left from
					// an earlier expand in this instance.
					if (!cancelled 
							&& (loader == null || !loader.isCancelled())
							&& (builder == null || !builder.isCancelled())) {
						// A null playlist without cancellation means loadPlaylist set NOT_FOUND,
						// STALE or ERROR_LOADING, which the not-loaded broadcast carries.
						if (playlist != null)
							broadcastPlaylistLoaded(playlist, filename);
						else
							broadcastPlaylistNotLoaded(filename);
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist;
				// Reads the shared playlist once so the whole expansion works on the same object.
				Playlist original = lastPlaylist;
				if (original != null) {
					String playlistId = original.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so savePlaylist later reports ERROR_SAVING
					// for it.
					boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
					} else if (original != null) {
						Resources res;
						if ((res = getResources()) != null) {
							builder = new Playlist.Builder(original.id, original.title);
							if (builder != null) {
								// A missing resource extra leaves id 0, which getStringArray
								// rejects with Resources.NotFoundException.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the original's description, category, author
								// and image name.
								builder.description = original.description;
								builder.category = original.category;
								builder.author = original.author;
								builder.imageName = original.imageName;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							} else
								playlist = null;
						} else
							playlist = null;
					} else 
						playlist = null;
					// Checked after the build as well, so a cancel that arrives mid-build reports
					// CANCELLED_EXPANDING even if a playlist was produced.
					if ((builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							// Status is set before broadcasting so receivers that call readStatus
							// see EXPANDED, and the optional save follows the broadcast.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(original);
							broadcastPlaylistExpanded(playlist);
							if (save)
								savePlaylist(playlist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Setting SAVING first also keeps onDestroy from cancelling the loader during the
				// write.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						Audio620588_PlaylistManager.getLastPlaylist(), 
						intent.getStringExtra(EXTRA_FILENAME)
						);
			} else if (ACTION_CANCEL.equals(action)) {
				// NOP
			}
		}
	}

	/**
	 * Returns null on cancel, read error, stale or missing file; on cancel the status stays
	 * LOADING and the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		long timestamp;
    	/*
    	 * Try to load the playlist
         */
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
	       	try {
	       		// Taken before loading so the time spent reading does not count toward the file's
	       		// age.
	       		long now = System.currentTimeMillis();
	       		loader.load(this, filename);
	       		if (loader.isCancelled() || loader.hasError()) {
	       			/*
	       			 * Loading has been interrupted externally, or the file could not be read.
	       			 */
	       			playlist = null;
	       			if (loader.hasError())
	       				setStatus(PlaylistStatus.ERROR_LOADING);
	       		} else {
		    		timestamp = loader.timestamp;
		    		long timeDiff = now - timestamp;
	    			// With max age 86,400,000 and a timestamp 90,000,000 ms old, timeDiff exceeds
	    			// the limit and the playlist is STALE; a future timestamp gives a negative
	    			// diff and is stale too.
	    			if (maxAgeMillisecs > 0 && (timeDiff < 0 || timeDiff > maxAgeMillisecs)) {
	    				playlist = null;
	    				setStatus(PlaylistStatus.STALE);
	    			} else {
	    				playlist = loader.toPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				// The audio service is told only about fresh loads, not stale or failed
	    				// ones.
	    				AudioService.onPlaylistLoaded(playlist);
	    			}
	       		}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel or teardown during the write targets this
			// store.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Every status change is persisted at once so another component reading preferences sees the
	 * same value as this field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String key = "STATUS";
			if (prefs.contains(key))
				status = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		// EXPANDING counts as loading, and isSaving below also counts it, since an expansion may
		// end in a save.
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences.Editor editor;
		SharedPreferences prefs = 
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && (editor = prefs.edit()) != null) {
			editor.putString(key, newStatus.name());
			// commit writes synchronously, so the value is stored before the worker moves to its
			// next step.
			editor.commit();
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		/*
		 * Notify UI controller that playlist has been loaded
		 */
		intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending so receivers calling getLastPlaylist get this playlist.
		lastPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a missing file from a stale or unreadable one.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			/*
			 * The playlist was fully expanded.
			 */
			intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			lastPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		/*
		 * The playlist was saved.
		 */
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		/*
		 * An operation failed or was cancelled.
		 */
		errorIntent.setAction(ACTION_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Taken from the field, so callers set the status before calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	public static String getActionPrefix() {
		return(ACTION_PREFIX);
	}
	
	/**
	 * Lets other code supply the playlist that later expand and save intents operate on.
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

}
