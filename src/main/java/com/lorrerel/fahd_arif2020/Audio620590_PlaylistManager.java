/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Each request sets a status that is kept both in a field and in shared
 * preferences, so the static readers readStatus, isLoading, isExpanding and isBusy can see it from
 * other components. LOAD reads a stored playlist through Playlist.PlaylistStore, checks its age,
 * and on success puts it in the static currentPlaylist. EXPAND builds a new playlist from
 * currentPlaylist plus string-array resources and may then save it, while SAVE writes
 * currentPlaylist to a file. A CANCEL intent is acted on in onStartCommand by flagging the running
 * store or builder, which the queued work then checks.
 */
package com.lorrerel.fahd_arif2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio620590_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance: LOAD and EXPAND replace it, EXPAND and
	 * SAVE read it, and other classes reach it through the static getter and setter.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. playlistFile is the store of the latest load or
	 * save, so a cancel reaches whichever one is running.
	 */
	private volatile Playlist.PlaylistStore playlistFile = null;
	private volatile Playlist.Builder playlistExpander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent; nothing in this class clears it, so once set it applies to every
	 * later LOAD or EXPAND handled by the same instance.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so the broadcast methods can
	 * use it without a null check.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
	
	public static String getActionPrefix() {
		return "com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.";
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
	 * when the max age is above zero.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent("com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.action.LOAD",
				null, c, Audio620590_PlaylistManager.class);
		i.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME", filename);
		
		i.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // always reload
		return i;
	}
	
	/**
	 * Returns null if the store is cancelled, which leaves the status unchanged, or has an error, which
	 * sets ERROR_LOADING. It also returns null if the file is STALE, NOT_FOUND or ERROR_LOADING, with the
	 * status set to match.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		playlistFile = new Playlist.PlaylistStore();
		Playlist playlist = null;
		if (playlistFile != null) {
			try {
				// Taken before the load, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// return null if loading was cancelled or the store has an error
				if (playlistFile.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistFile.isCancelled()
						|| playlistFile.hasError())
					return null;
				// For example, a timestamp of 1,000 and a now of 86,402,000 give an age of
				// 86,401,000, just over one day, so a one-day limit marks the file STALE. A
				// negative age, meaning a timestamp in the future, is also treated as STALE.
				long ageInMilliSecs = now - playlistFile.timestamp;
				if (maxAgeInMilliSecs > 0
						&& (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeInMilliSecs))
					setStatus(PlaylistStatus.STALE);
				else {
					playlist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, before onHandleIntent checks for cancellation and
					// before the PLAYLIST_LOADED broadcast goes out.
					AudioService.onPlaylistLoaded(playlist);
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
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPreferences = contextWrapper
				.getSharedPreferences("com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager", MODE_PRIVATE);
		if (statusPreferences != null && statusPreferences.contains("STATUS")) {
			String statusName = statusPreferences.getString("STATUS", PlaylistStatus.UNKNOWN
					.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, and also as busy below.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusy(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The field feeds the STATUS extra of the broadcasts, and the stored copy feeds the static
	 * readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get local broadcast manager
		broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}
	
	public Audio620590_PlaylistManager() {
		super("Audio620590_PlaylistManager");
	}

	@Override
	public void onDestroy() {
		// A store that is still loading or saving is marked cancelled only when the status is not
		// SAVING, so a save is allowed to finish. The builder is cancelled whatever the status is.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isLoading() ||
					playlistFile.isSaving())
					playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
			if (playlistExpander != null && (playlistExpander.isRunning() ||
					playlistExpander.isPending()))
				playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.action.LOAD".equals(action)) {
				// Set first so that readers of the stored status see LOADING for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME");
				// 86,400,000 ms. It is used only when the extra is absent; createLoadIntent always
				// sends 0.
				final long oneDayInMilliSecs = 24 * 60 * 60 * 1000;
				final long maxAgeInMilliSecs = intent.getLongExtra(
						"com.lorrerel.fahd_arif2020.PlaylistManager.extra.MAX_AGE_MILLISECS", oneDayInMilliSecs);
				// Rejected before any store is created, and the error broadcast then carries no
				// filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
				// This check overrides whatever status loadPlaylist set and discards any playlist
				// it returned.
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The STATUS extra tells receivers why the load failed: STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (playlist == null) {
					Intent playlistNotLoaded = new Intent();
					playlistNotLoaded
							.setAction("com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoaded.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.STATUS", status.name());
					playlistNotLoaded.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(playlistNotLoaded);
					return;
				}
				if (playlist != null) {
					Intent intentToAnnounce = new Intent();
					intentToAnnounce
							.setAction("com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intentToAnnounce.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast is sent, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					intentToAnnounce.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME", filename);
					intentToAnnounce.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);

					broadcastManager.sendBroadcast(intentToAnnounce);
				}
			} else if ("com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist;
				// EXPAND needs an earlier LOAD or setCurrentPlaylist.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = currentPlaylist.id;
				// Each id must name a string-array resource; getStringArray throws
				// Resources.NotFoundException for any other id, including the default of 0.
				final int filesResId = intent.getIntExtra(
						"com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"com.lorrerel.fahd_arif2020.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
						"com.lorrerel.fahd_arif2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						"com.lorrerel.fahd_arif2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent
						.getStringExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off. A null filename still passes this test and
				// later makes savePlaylist report ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					playlist = null;
				} else if (currentPlaylist == null) {
					playlist = null;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// The builder keeps the current id and title, and the lines below copy the
						// rest of the metadata before the resource tracks are added.
						playlistExpander = new Playlist.Builder(currentPlaylist.id,
								currentPlaylist.title);
						if (playlistExpander != null) {
							String[] fileNames = resources
									.getStringArray(filesResId);
							String[] altTitles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.category = currentPlaylist.category;
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.imageName = currentPlaylist.imageName;
							playlist = playlistExpander.addTracks(fileNames, altTitles, descriptions, trackTypes).build();
						} else
							playlist = null;
					} else
						playlist = null;
				}
				
				// The builder's cancellation is checked first, so a cancelled expand is reported
				// even when build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This receives the playlist from before the expand, because currentPlaylist
					// is only replaced below.
					AudioService.onPlaylistExpanded(currentPlaylist);
					
					if (playlist != null) {
						Intent intentToAnnounce = new Intent();
						intentToAnnounce
								.setAction("com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intentToAnnounce.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						intentToAnnounce.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);

						broadcastManager.sendBroadcast(intentToAnnounce);
					}
					// savePlaylist moves the status on from EXPANDED to SAVING, then to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME");
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences statusPreferences = getSharedPreferences("com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager",
				MODE_PRIVATE);
		if (statusPreferences != null) {
			SharedPreferences.Editor statusEditor = statusPreferences.edit();
			if (statusEditor != null) {
				statusEditor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so the new status can be read
				// before the next step runs.
				statusEditor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is whatever the field holds now, which is why callers set the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorOccured = new Intent();
		errorOccured
				.setAction("com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.broadcast.ERROR");
		errorOccured.addCategory(Intent.CATEGORY_DEFAULT);
		errorOccured.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorOccured.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorOccured.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(errorOccured);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread while an earlier intent
			// may still be running on the worker thread. The flags stop that work, and stopSelf
			// leads to onDestroy.
			if ("com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null)
						playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The intent is still queued, including CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A null playlist, a null path or an empty path sets ERROR_SAVING and broadcasts an error
	 * without writing anything.
	 */
	private void savePlaylist(Playlist playlist, String pathName) {
		if (playlist == null
				|| pathName == null
				|| "".equals(pathName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pathName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistFile lets a CANCEL or onDestroy reach this save's store. Only an
		// IOException is turned into ERROR_SAVING.
		playlistFile = new Playlist.PlaylistStore(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, pathName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(pathName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(pathName, null);
			}
		}
	}

	/**
	 * Sent only after save has returned without throwing, with SAVED already stored.
	 */
	private void broadcastPlaylistSaved(String pathName) {
		Intent playlistSaved = new Intent();
		playlistSaved
				.setAction("com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.broadcast.PLAYLIST_SAVED");
		playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSaved.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME", pathName);
		broadcastManager.sendBroadcast(playlistSaved);
	}
}
