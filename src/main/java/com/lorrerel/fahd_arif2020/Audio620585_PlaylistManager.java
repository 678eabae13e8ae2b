/*
 * Runs playlist loading, expansion and saving as an IntentService. LOAD, EXPAND and SAVE intents
 * are handled one at a time on a worker thread, while CANCEL acts at once in onStartCommand on the
 * main thread through volatile fields. setStatus records each status change and also writes it to
 * shared preferences, where readStatus and the is... helpers poll it. Outcomes go out as local
 * broadcasts through the manager set in onCreate. The static currentPlaylist links the steps: LOAD
 * or setCurrentPlaylist fills it, EXPAND reads and replaces it, and SAVE writes it out.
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

public class Audio620585_PlaylistManager extends IntentService {
	private static final String    ACTION_PREFIX                           =
			                                       "com.lorrerel.fahd_arif2020.Audio620585.PlaylistManager.";
	private static final String    BROADCAST_ERROR                         =
			                                       ACTION_PREFIX + "broadcast.ERROR";
	private static final String    BROADCAST_PLAYLIST_EXPANDED             =
			                                       ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String    BROADCAST_PLAYLIST_LOADED               =
			                                       ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String    BROADCAST_PLAYLIST_NOT_LOADED           =
			                                       ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String    BROADCAST_PLAYLIST_SAVED                =
			                                       ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String     ACTION_EXPAND                           =
			                                       ACTION_PREFIX + "action.EXPAND";
	public static final String     ACTION_CANCEL                           =
			                                       ACTION_PREFIX + "action.CANCEL";
	public static final String     ACTION_LOAD                             =
			                                       ACTION_PREFIX + "action.LOAD";
	public static final String     ACTION_SAVE                             =
			                                       ACTION_PREFIX + "action.SAVE";
	public static final String     EXTRA_DESCRIPTIONS_RES_ID               =
			                                       "com.lorrerel.fahd_arif2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String     EXTRA_FILENAME                          =
			                                       "com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME";
	public static final String     EXTRA_FILES_RES_ID                      =
			                                       "com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILES_RES_ID";
	public static final String     EXTRA_MAX_AGE_MILLISECS                 =
			                                       "com.lorrerel.fahd_arif2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String     EXTRA_PLAYLIST_ID                       =
			                                       "com.lorrerel.fahd_arif2020.PlaylistManager.extra.PLAYLIST_ID";
	public static final String     EXTRA_SAVE_AFTER_EXPANDING              =
			                                       "com.lorrerel.fahd_arif2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String     EXTRA_STATUS                            =
			                                       "com.lorrerel.fahd_arif2020.PlaylistManager.extra.STATUS";
	public static final String     EXTRA_TITLES_RES_ID                     =
			                                       "com.lorrerel.fahd_arif2020.PlaylistManager.extra.TITLES_RES_ID";
	public static final String     EXTRA_TRACK_TYPES_RES_ID                =
			                                       "com.lorrerel.fahd_arif2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String    KEY_STATUS                              =
			                                       "STATUS";
	/**
	 * Strips the trailing dot from ACTION_PREFIX, giving the preferences file name
	 * "com.lorrerel.fahd_arif2020.Audio620585.PlaylistManager".
	 */
	private static final String    PREF_NAME                               =
			                                       ACTION_PREFIX.endsWith(".") ? ACTION_PREFIX.substring(0,
					                                       ACTION_PREFIX
							                                       .length() - 1) : ACTION_PREFIX;
	/**
	 * Static, so the playlist outlives each service instance and can be reached through the static
	 * getter and setter.
	 */
	private static       Playlist  currentPlaylist                         =
			                       null;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays true for the life of this instance.
	 */
	private volatile     boolean   cancelRequested;
	private              LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds the store of the latest load or save, so onStartCommand and onDestroy can mark it
	 * CANCELLED while it runs.
	 */
	private volatile     Playlist.PlaylistStore playlistLoader;
	/**
	 * Holds the builder of the latest expansion, so it can be cancelled from the main thread.
	 */
	private volatile     Playlist.Builder       playlistExpander;
	private volatile     PlaylistStatus         status                   =
			                                       PlaylistStatus.UNKNOWN;
	
	public Audio620585_PlaylistManager() {
		super(Audio620585_PlaylistManager.class.getSimpleName());
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
		                                 Audio620585_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the saved playlist is
		// accepted however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or the read was cancelled or
	 * failed. A cancelled read leaves the status unchanged; unreadable content sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
		Playlist result = null;
		
		this.playlistLoader = new Playlist.PlaylistStore();
		if (this.playlistLoader != null) {
			try {
				// Age is measured from the moment the read started, against the timestamp stored
				// with the playlist.
				final long restoreStartTime = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if (!this.playlistLoader.isCancelled() &&
				    !this.playlistLoader.hasError()) {
					final long ageMS = restoreStartTime - this.playlistLoader.timestamp;
					// A timestamp later than the start time (negative age) also counts as stale.
					// Example: with maxAgeMS 86400000, a playlist saved 90000000 ms earlier is
					// STALE and null is returned.
					if ((maxAgeMS > 0) &&
					    ((ageMS < 0) || (ageMS > maxAgeMS))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The status is written before AudioService is told, and both happen
						// before onHandleIntent broadcasts the loaded playlist.
						result = this.playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (this.playlistLoader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREF_NAME,
		                                                             Context.
				                                                             MODE_PRIVATE);
		if ((prefs != null) &&
		    prefs.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
			// constant.
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
			                                                PlaylistStatus.UNKNOWN
					                                                .name()));
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio620585_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A missing playlist or a null or empty filename reports ERROR_SAVING at once, without
		// touching storage.
		if ((playlist == null) ||
		    (filename == null) ||
		    "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		this.playlistLoader = new Playlist.PlaylistStore(playlist);
		if (this.playlistLoader == null) {
			return;
		}
		
		try {
			this.playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(final PlaylistStatus value) {
		this.status = value;
		// Each status change is committed synchronously on the calling thread, so it is stored
		// before this method returns.
		putStatusPref(KEY_STATUS, value);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		this.localBroadcastManager.sendBroadcast(intent);
	}
	
	private void putStatusPref(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREF_NAME,
		                                                     Context.
				                                                     MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if ((prefs != null) && ((editor = prefs.edit()) != null)) {
			editor.putString(key, value.name());
			editor.commit();
		}
	}
	
	private void broadcastError(final String filename,
	                            final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is read here, so callers must set the error status before broadcasting.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper wrapper) {
		return PlaylistStatus.EXPANDING ==
		       readStatus(wrapper);
	}
	
	/**
	 * These read the stored preference rather than the field, so they report the last status
	 * written even when no service instance is running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return (PlaylistStatus.LOADING == status) ||
		       (PlaylistStatus.EXPANDING == status);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return (PlaylistStatus.SAVING == status) ||
		       (PlaylistStatus.EXPANDING == status);
	}
	
	/**
	 * Called by the system when the service is first created. Do not call this method directly.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Called by the system to notify a Service that it is no longer used and is being removed.  Do
	 * not call this method directly.
	 */
	@Override
	public void onDestroy() {
		
		// A store that is still loading or saving is marked cancelled when the service is torn
		// down, except while the status is SAVING, so a save in progress is left to finish.
		if (!PlaylistStatus.SAVING.equals(this.status) &&
		    (this.playlistLoader != null)) {
			if (this.playlistLoader.isLoading() ||
			    this.playlistLoader.isSaving()) {

				this.playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		// The expansion is cancelled whether it is running or still pending.
		if ((this.playlistExpander != null) &&
		    (this.playlistExpander.isRunning() ||
		     this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is
	 * processed at a time, but the processing happens on a worker thread that runs independently
	 * from other application logic. So, if this code takes a long time, it will hold up other
	 * requests to the same IntentService, but it will not hold up anything else. When all requests
	 * have been handled, the IntentService stops itself, so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link Context#startService(Intent)}. This may be null if
	 *               the service is being restarted after its process has gone away; see {@link
	 *               Service#onStartCommand} for details.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so pollers see it even when
				// the request then fails.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra, playlists older than one day (86400000 ms) count as stale;
				// createLoadIntent passes 0 instead.
				final long maxAgeMS = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) ||
				    "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMS);
				// A cancel from onStartCommand can land during the load; any of the three markers
				// turns the outcome into CANCELLED_LOADING and sends an error broadcast in place
				// of the loaded or not-loaded one.
				if (this.cancelRequested ||
				    ((this.playlistLoader != null) &&
				     this.playlistLoader.isCancelled()) ||
				    ((this.playlistExpander != null) &&
				     this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes the shared current playlist before the
						// broadcast goes out, so receivers can read it through getCurrentPlaylist.
						Audio620585_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent
								.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// EXTRA_STATUS tells receivers why nothing was loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = Audio620585_PlaylistManager.currentPlaylist;
				// Expansion needs a playlist from an earlier load or setCurrentPlaylist; without
				// one it ends with ERROR_EXPANDING.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured before expansion, so the error broadcasts below still name
				// the playlist.
				final String playlistId = currentPlaylist.id;
				Playlist expandedPlaylist = null;
				final boolean savePlaylist;
				final String filename;
				
				// Each extra names a string-array resource; the four arrays are read and passed
				// together to addTracks.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						
						filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs the flag set and a filename other than ""; a null
				// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
				savePlaylist = !"".equals(filename) &&
				               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (this.cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				} else if (currentPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
										// The builder keeps the current playlist's id and title
										// and copies its description, category, image name and
										// author.
										this.playlistExpander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.title);
						if (this.playlistExpander != null) {
							final String[] files =
									resources.getStringArray(filesResId);
							final String[] titles =
									resources.getStringArray(titlesResId);
							final String[] descriptions =
									resources.getStringArray(descriptionsResId);
							final String[] trackTypes =
									resources.getStringArray(trackTypesResId);

							this.playlistExpander.description = currentPlaylist.description;
							this.playlistExpander.category = currentPlaylist.category;
							this.playlistExpander.imageName = currentPlaylist.imageName;
							this.playlistExpander.author = currentPlaylist.author;
							expandedPlaylist =
									this.playlistExpander.addTracks(files, titles,
															descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that reaches the builder while it runs wins over any result it
				// returned.
				if ((this.playlistExpander != null) &&
				    this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion;
					// currentPlaylist is replaced with the expanded one just after, before the
					// broadcast.
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (expandedPlaylist != null) {
						final Intent broadcastIntent =
									new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio620585_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast, so its own SAVING, SAVED or
					// ERROR_SAVING status and broadcast follow it.
					if (savePlaylist) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A null currentPlaylist or filename ends in ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio620585_PlaylistManager.currentPlaylist, intent
						.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Handles a cancel request as soon as it arrives, before any queued intents are processed:
	 * flags the cancellation, stops a running load or expansion and stops the service.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
	                          final int startId) {
		if ((intent != null) &&
		    ACTION_CANCEL.equals(intent.getAction())) {
			// These writes go to volatile fields so the worker thread sees them; the cancel marks
			// stop a load or save at the store and an expansion at the builder.
			this.cancelRequested = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			// The cancel intent is still handed to super below and queued, but onHandleIntent does
			// nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
