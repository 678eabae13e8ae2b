/*
 * Shows an audio playlist in a RecyclerView with a control bar, and drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService. onCreate builds the playlist
 * from resource arrays, or asks Audio620586_PlaylistManager to load or expand a cached copy that
 * arrives later by local broadcast. onStart binds both services and registers the broadcast
 * receivers, and onStop saves the playlist, unbinds and unregisters in that order. The playlist,
 * audioService and cacheService fields are shared by the click handlers, receivers, service
 * connections and the background cache sync task, and most methods check them for null. Track info
 * uses a two-dialog chain (a progress dialog, then an info dialog), and ringtone setting runs
 * through a chain of permission requests.
 */
package com.lorrerel.fahd_arif2020;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button and as the row-click and context-menu
 * listener for TrackListAdapter, so all user actions arrive in this one class.
 */
public class Audio620586 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{
	/**
	 * The playlist shown in the list. It can be replaced by the audio service's own instance on
	 * connect, or by the manager's loaded copy, and it is null until one of these paths supplies
	 * it.
	 */
	private Playlist playlist;
	/**
	 * Last text passed to setTrackTitle. It is saved with instance state, and compared with the
	 * no_track string to decide whether a newer title may overwrite it.
	 */
	private String statusText;
	/**
	 * Root view of dialog 2, inflated in onCreateDialog. updateTrackInfoText and
	 * onSaveInstanceState look up their child views through it.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo text fields are filled by showTrackInfo, shown by updateTrackInfoText, and
	 * survive recreation through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog. It is reset to 0 for a new dialog and restored
	 * after layout by a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 is open. The OK button and cancel both clear it, and while it is true
	 * updateTrackInfoText fills the views.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when showRefreshAction runs before the refresh menu item exists. onCreateOptionsMenu
	 * then shows the spinner once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the service are ready. Whichever of
	 * onServiceConnected or refreshPlaylistView runs with both available clears it.
	 */
	private boolean autoPlayPending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Supplies the screen layout. The music control bar is inflated later into its ViewStub by
	 * onCreate.
	 */
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio620586_activity_title);
	}

	/**
	 * Refresh menu item, or null when the menu is not built yet or the item was removed. The show
	 * and hide spinner methods check it for null.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Mirrors AudioService broadcasts in the control bar and list. It acts only while the service
	 * is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isPlayingCurrentPlaylist is false while audioService is null, so broadcasts that
			// arrive before the service connects, or for another playlist, are dropped.
			if ( !isPlayingCurrentPlaylist() )
				return;
			else if ( "com.lorrerel.fahd_arif2020.broadcast.STATE_CHANGED".equals(action) )
			{
				String stateName = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.STATE");
				intent.getIntExtra("com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant. A missing or unknown name
				// makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch( state )
				{
					// Paused shows the play button and starts blinking the elapsed time.
					case Paused:
						updateControls(false);
						startBlinking();
						break;
					// Playing first re-reads duration and position, which also restarts the
					// once-per-second progress updater, and then shows the pause button.
					case Playing:
						refreshPlaybackState();
						updateControls(true);
						stopBlinking();
						break;
					// Preparing means a new track is loading, so the title is taken from the
					// service and progress is reset to 0:00.
					case Preparing:
						if ( audioService != null )
							setTrackTitle(audioService.getNowPlayingText());
						updateControls(true);
						stopBlinking();
						if ( seekBar != null )
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						// onStop clears seekBar, so a broadcast arriving after a restart looks the
						// view up again before resetting it.
						if ( seekBar == null )
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if ( seekBar != null )
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updateControls(false);
						stopBlinking();
						// Clears the title unless it already shows the no_track text. For example,
						// an error message is replaced by an empty title, while "no track" stays
						// as it is.
						if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
							setTrackTitle("");
						break;
					default:
						break;
				}
				// The rows are redrawn so the list reflects the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ( "com.lorrerel.fahd_arif2020.broadcast.POSITION_CHANGED".equals(action) )
			{
				if ( seekBar != null )
				{
					// The position uses the same units as the seek bar maximum, which
					// refreshPlaybackState sets from getDuration, and it is formatted as m:ss for
					// the label.
					int position = intent.getIntExtra("com.lorrerel.fahd_arif2020.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ( "com.lorrerel.fahd_arif2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				String text = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. If the service is stopped and the
				// title shows something other than no_track, the title is blanked instead of
				// showing the new text.
				if ( text == null || text.length() == 0 )
					text = getString(R.string.no_track);
				else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped )
					if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
						text = "";
				setTrackTitle(text);
			}
			else if ( "com.lorrerel.fahd_arif2020.broadcast.TRACK_CHANGED".equals(action) )
			{
			}
			else if ( "com.lorrerel.fahd_arif2020.broadcast.ERROR".equals(action) )
			{
				// Error messages replace the track title. A broadcast without a message leaves the
				// title unchanged.
				String message = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.ERROR_MESSAGE");
				if ( message != null )
					setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Applies the results of the LOAD, EXPAND and SAVE requests that this screen sends to
	 * Audio620586_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// This is computed before the playlist is swapped. The service follows the new
				// playlist only if it had none or was already on this playlist, and a service
				// playing another playlist keeps it.
				boolean audioServicePlaylistUpdated = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the swap because getRepeatMode and getShuffleMode can
				// fall back to the current playlist. They are then copied onto the loaded copy so
				// the user's choice wins over the cached one.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				// The manager hands over the loaded playlist through static state. Null means
				// there is nothing to apply, so nothing changes.
				Playlist other = Audio620586_PlaylistManager.getCurrentPlaylist();
				if ( other != null ) {
					playlist = other;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// syncPlaylist runs before the list refreshes so the service's current track
					// is carried into the new playlist. It does nothing while the service is not
					// bound.
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the adopted playlist back to the manager's file.
					savePlaylist();
					if ( audioServicePlaylistUpdated )
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackState();
					// A paused service on this playlist keeps the elapsed time blinking after the
					// reload.
					if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
						startBlinking();
				}
			}
			else if ( "com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				// With no usable cached copy, the playlist is rebuilt by expanding the resources.
				// That answer comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ( "com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {

				// Same as the loaded case, but without a save here, since the expand request
				// already asked the manager to save after expanding. The spinner is hidden even
				// when no playlist arrived.
				boolean audioServicePlaylistUpdated = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist other = Audio620586_PlaylistManager.getCurrentPlaylist();
				if ( other != null ) {
					playlist = other;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if ( audioServicePlaylistUpdated ) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if ( "com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{

			}
			else if ( "com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				// Only ERROR_EXPANDING has an effect, and it stops the spinner. Other statuses, or
				// a missing extra, change nothing.
				String stateName = intent.getStringExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.STATUS");
				if ( stateName != null )
				{
					PlaylistStatus status = PlaylistStatus.valueOf(stateName);
					switch ( status )
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorrerel.fahd_arif2020.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.lorrerel.fahd_arif2020.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * One checker is shared by all instances of this screen and is used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
	 * an unbind done in onStop.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Set when the cache service connects. The context menu actions call it directly when it is
	 * set, and otherwise start the service with an intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;
	private PendingConnection pendingConnection;

	/**
	 * These three values are both the permission request codes and the pending request types.
	 * onRequestPermissionsResult maps each back to a RingtoneManager type.
	 */
	private final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
	private final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private final int REQUEST_WRITE_SETTINGS_FOR_ACTION_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * The pending ringtone request and its track position are set together. -1 means nothing is
	 * pending, and both are reset after every outcome.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Sets a track as a ringtone, notification or alarm sound once storage permission is held.
	 * Otherwise it requests the permission, first explaining why if the system asks for a
	 * rationale, and finishes later in onRequestPermissionsResult using the remembered type and
	 * track.
	 */
	private void setRingtoneWithPermission(int type, int from) {
		pendingPermissionRequest = type;
		pendingPermissionTrack = from;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending type, so the result callback
								// knows which sound kind to set.
								ActivityCompat.requestPermissions(Audio620586.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel and any other button drop the pending request, so a later
								// permission result does nothing.
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// With permission already granted the sound is set at once. A type that matches none
			// of the three cases sets nothing but still clears the pending state.
			switch (type) {
				case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
					setRingtone(from, RingtoneManager.TYPE_RINGTONE);
					break;
				case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
					setRingtone(from, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
					setRingtone(from, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	private static boolean enabled = true;

	/**
	 * A single Toast is reused so that a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Control tint colors. Both defaults are replaced in applyThemeColors, which onCreate calls,
	 * and again whenever a toolbar swatch arrives.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	private int appNameRes = -1;
	/**
	 * Cached views. seekBar and titleView are set to null in onStop and looked up again when they
	 * are next needed.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * serviceBound becomes true on connect. serviceBindRequested blocks a second bindService
	 * between the request and the connection. onStop unbinds if either is set and then resets
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean configChanging;
	private int toolbarColor;
	/**
	 * These flags control which context menu entries are added and whether their handlers act.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Toggled on each blink tick to alternate the elapsed time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Created while the activity is constructed on the main thread, so work posted to it runs on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();
	private Audio620586.CacheSyncTask cacheTask;
	/**
	 * Track to play on open, taken from the AutoPlayTrack intent extra, with -1 meaning none.
	 * onServiceConnected or refreshPlaylistView consumes it, whichever first has both the playlist
	 * and the service.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * Runs off the UI thread after the cache service connects. It reconciles cache records with
	 * the files on disk and with what the audio service is playing, and returns true when the list
	 * needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio620586 owner;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean bUpdatePlaylist = false;
			// With no playlist or no cache service there is nothing to check, and the result stays
			// false.
			if ( owner.playlist == null || owner.cacheService == null ) {
				if ( owner.playlist != null ) {
					if ( owner.cacheService != null ) {
					}
				}
			} else {
				// The network policy is read once per run and applies to every item.
				boolean bCacheAllowed = NetworkPolicy.isCacheAllowed();
				boolean bAutoDownload = NetworkPolicy.isDownloadAllowed();
				// Without a bound audio service only the file checks run. With one, the playback
				// status of each row is also updated.
				if ( owner.audioService == null ) {
					int nItems = owner.playlist.size();
					// The loop stops early on cancellation, which happens in onStop or when a new
					// cache connection starts another task.
					for ( int i = 0; i < nItems && !isCancelled(); ++i ) {
						AudioItem item = owner.playlist.getItem(i);
						if ( item == null )
							continue;
						String itemUri = item.uri;

						// Uris the cache service does not track are skipped.
						if ( owner.cacheService.isTracked(itemUri) ) {

							CacheItem data = owner.cacheService.getCacheItem(itemUri);
							// Pinned items whose file is missing, or whose path is empty, or for
							// which caching is not allowed, are marked unsaved. For example, a
							// pinned item with path "" gets setSaved(false).
							if ( data.pinned ) {
								boolean bHasCachedFile = bCacheAllowed
										&& (owner.cacheService != null)
										&& (data.path != null) && (data.path.length() > 0)
										&& new File(owner.cacheService.getCachedPath(data.path)).exists()
										;
								if ( !bHasCachedFile ) {
									owner.cacheService.setSaved(itemUri, false);
									bUpdatePlaylist = true;
								}
							}
							else if ( data.state == CacheItem.CacheState.DOWNLOADED ) {
								boolean bHasCachedFile = bCacheAllowed
										&& (owner.cacheService != null)
										&& (data.path != null) && (data.path.length() > 0)
										&& new File(owner.cacheService.getCachedPath(data.path)).exists()
										;
								if ( bHasCachedFile ) {
									owner.cacheService.setSaved(itemUri, true);
								}
								else {
									owner.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
								}
								bUpdatePlaylist = true;
							}
						}
					}
				} else {
					// The current item only counts when the service plays this playlist. Otherwise
					// it is compared against AudioItem.empty().
					boolean bHaveCurrentTrack = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem = bHaveCurrentTrack ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int nItems = owner.playlist.size();
					for ( int i = 0; i < nItems && !isCancelled(); ++i ) {
						AudioItem item = owner.playlist.getItem(i);
						if ( item == null )
							continue;
						String itemUri = item.uri;
						boolean bIsSameItemAsCurrentItem = item.isSameAs(currentItem);

						if ( owner.cacheService.isTracked(itemUri) ) {
							CacheItem data = owner.cacheService.getCacheItem(itemUri);
							if ( data.pinned ) {
								boolean bHasCachedFile = bCacheAllowed
										&& (owner.cacheService != null)
										&& (data.path != null) && (data.path.length() > 0)
										&& new File(owner.cacheService.getCachedPath(data.path)).exists()
										;
								if ( !bHasCachedFile ) {
									owner.cacheService.setSaved(itemUri, false);
									bUpdatePlaylist = true;
								}
							}
							else if ( data.state == CacheItem.CacheState.DOWNLOADED ) {
								boolean bHasCachedFile = bCacheAllowed
										&& (owner.cacheService != null)
										&& (data.path != null) && (data.path.length() > 0)
										&& new File(owner.cacheService.getCachedPath(data.path)).exists()
										;
								if ( bHasCachedFile ) {
									owner.cacheService.setSaved(itemUri, true);
								}
								else {
									owner.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
								}
								bUpdatePlaylist = true;
							}
							CacheItem.CacheState cacheState = data.state;
							// Queued items start downloading only if auto-download is allowed and
							// the item is downloadable and not a live stream.
							if ( bAutoDownload && cacheState == CacheItem.CacheState.QUEUED ) {
								if ( item.isDownloadable() && !item.source.isLiveStream() ) {
									owner.cacheService.downloadFile(item.uri);
								}
							}
							else if ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING ) {
								if ( !bHaveCurrentTrack || !bIsSameItemAsCurrentItem ) {
									owner.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
									bUpdatePlaylist = true;
								}
							}
						}
						// The current track's status follows the service: streaming or playing
						// while it plays, paused while paused. A stopped service leaves the status
						// unchanged.
						if ( bHaveCurrentTrack && bIsSameItemAsCurrentItem ) {
							if ( owner.audioService.isPlaying() ) {
								if ( owner.audioService.isStreaming() ) {
									owner.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
								} else {
									owner.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
								}
								bUpdatePlaylist = true;
							} else if ( owner.audioService.isPaused() ) {
								owner.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
								bUpdatePlaylist = true;
							}
						}
					}
				}
			}

			return bUpdatePlaylist;
		}

		@Override
		protected final void onPostExecute(Object object) {
			// onPostExecute runs on the UI thread, so touching the adapter here is allowed.
			Boolean result = (Boolean)object;
			if ( !isCancelled() && result ) {
				if ( owner.recyclerView != null ) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Display rotation recorded at creation.
	 */
	private int lastRotation = -1;
	/**
	 * isNewHtml compares a live stream uri with this value, and an equal value skips the stream
	 * info fetch. It is saved with instance state under LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose track info is being loaded. Non-null means the progress dialog is pending, and it
	 * is parcelled into instance state so a recreated screen restarts the load in onPrepareDialog.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running info loader. Cancelling the progress dialog or destroying the screen cancels it.
	 */
	InfoLoaderTask infoLoader;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar buttons by view id. A null view is ignored.
	 */
	@Override
	public void onClick(View v) {
		if ( v == null )
			return;
		int id = v.getId();
		if ( id == R.id.play ) {
			if ( audioService != null ) {
				// Play hands the whole playlist to the service and then starts it at the
				// playlist's current index, or at 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				// An explicit intent to the service's own class with the action taken from the
				// service. startService delivers it even when the service is already running.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.lorrerel.fahd_arif2020.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", 0);
				startService(intent);
				String event = getEventName();
				String screenName = getActivityTitleForAnalytics();
			}
		} else if ( id == R.id.pause ) {
			if ( audioService != null ) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if ( id == R.id.stop ) {
			if ( audioService != null ) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if ( id == R.id.prev ) {
			// Prev and next go through the service only when it plays this playlist. Otherwise
			// only the local selection moves and the list is redrawn, and without a playlist a
			// toast is shown.
			if ( isPlayingCurrentPlaylist() ) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else if ( playlist != null ) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if ( id == R.id.next ) {
			if ( isPlayingCurrentPlaylist() ) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if ( playlist != null ) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if ( id == R.id.indicator_shuffle ) {
			Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
			// SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL, each with
			// its toast.
			if ( oldShuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if ( id == R.id.indicator_repeat ) {
			Playlist.RepeatMode oldRepeatMode = getRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch ( oldRepeatMode ) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every receiver in this screen is registered with this local broadcast manager, so only
		// broadcasts sent inside the app reach them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		boolean bShowingTrackInfo = false;
		setToolbarTitle(R.string.Audio620586_activity_title);

		// Inflates the control bar into the stub. NO_ID lets the inflated view keep the id from
		// its own layout file instead of taking the stub's.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if ( stub != null ) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if ( inflated == null )
				stub.setVisibility(View.GONE);
		}

		// The buttons are cached and all send clicks to onClick, which tells them apart by view
		// id.
		if ( playButton == null )
			playButton = (ImageButton) findViewById(R.id.play);
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}

		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
		if ( btnPrev != null ) {
			btnPrev.setOnClickListener(this);
		}

		ImageButton btnNext = (ImageButton) findViewById(R.id.next);
		if ( btnNext != null ) {
			btnNext.setOnClickListener(this);
		}

		ImageButton btnShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if ( btnShuffle != null ) {
			btnShuffle.setOnClickListener(this);
		}

		ImageButton btnRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if ( btnRepeat != null ) {
			btnRepeat.setOnClickListener(this);
		}

		// The layout must contain the recycler view, because it is used without a null check here
		// and in several handlers.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks the app name resource as not looked up yet, so it is looked up once per
		// instance.
		if ( appNameRes == -1 )
			appNameRes = AppInfo.getAppNameRes(this);

		if ( savedInstanceState != null ) {
			// Restores the state written by onSaveInstanceState. The keys must match that method's
			// exactly.
			bShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = bShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info load that was still pending counts as showing for the playlist cache
			// choice below.
			if ( gettingTrackInfo != null )
				bShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved status text back into the title view.
			if ( statusText != null )
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if ( intent != null ) {
			// -1 when the extra is absent, meaning no automatic playback.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// The expandable check runs only when the manager is not loading or expanding. Otherwise
		// the playlist arrives later through the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
		if ( !Audio620586_PlaylistManager.isLoadingOrExpanding(this) )
		{
			// An expandable playlist is loaded from the manager's cached copy, and the refresh
			// action is kept in the menu.
			playlistExpandable = Playlist.isExpandable(this,  R.array.Audio620586_track_types, R.array.Audio620586_track_files);
			if ( playlistExpandable ) {
				needRefreshAction = true;
				// One day, the same limit onRestart uses. While track info is showing or pending,
				// no age limit is passed instead.
				loadPlaylistCache(!showingTrackInfo && !bShowingTrackInfo ? Audio620586_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : Audio620586_PlaylistManager.NO_MAX_AGE_MILLISECS);
			}
			else {
				// A non-expandable playlist is built directly from the resource arrays, using the
				// same id string that expandPlaylist uses.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio620586/playlist_1068087_841869_620586";
				Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio620586_track_files, R.array.Audio620586_track_titles, R.array.Audio620586_track_descriptions, R.array.Audio620586_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// The modes come from the saved preferences, through the getters' fallbacks.
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is busy, the flags are computed only on a fresh start. After
			// recreation they come from the saved state.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio620586_track_types, R.array.Audio620586_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the spinner while an expansion started earlier is still running.
			if ( Audio620586_PlaylistManager.isExpanding(this) )
				showRefreshAction();
		}
		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.show(this, adLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 asks applyThemeColors to take the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Builds the managed dialogs: 2 is the track info dialog and 3 is the loading progress. Each
	 * is created once, and onPrepareDialog runs every time one is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch ( id ) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so updateTrackInfoText and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
				builder = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the loader and removes dialog 3, so the
				// next showDialog(3) builds a fresh one. Nothing happens if no loader is running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if ( infoLoader != null ) {
							infoLoader.cancel(true);
							infoLoader = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Builds the options menu. Share is shown as an action or removed, and refresh is kept only
	 * when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem;
		if ( shareMenuEnabled ) {
			shareItem = menu.findItem(R.id.share);
			if ( shareItem != null )
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if ( shareItem != null ) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
			shareItem = null;
		}
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Applies a spinner request that was made before this item existed.
			if ( startProgressWhenReady )
				showRefreshAction();

		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.show(this, adLayout);
	}

	@Override
	public void onDestroy() {
		if ( infoLoader != null ) {
			infoLoader.cancel(true);
			infoLoader = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Returns true for the items handled here. Anything left unhandled goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandled = false;
		switch ( item.getItemId() ) {
			case R.id.refresh:
				// The scroll position is saved before expanding so the rebuilt list can return to
				// it.
				saveScrollPosition();
				expandPlaylist();
				bHandled = true;
				String event = getEventName();
				String screenName = getActivityTitleForAnalytics();
				break;
			// Share text rules: when the service has a track, it uses listening_to with the
			// now-playing text, plus the uri for URL items. Otherwise it uses describeTrack on the
			// selected row, and an empty result falls back to listening_to with the app name.
			case R.id.share: {
				String title = null;
				String url = null;

				if ( audioService != null && audioService.hasTrack() ) {
					title = audioService.getNowPlayingText();
					if ( title == null || title.length() == 0 || title.equals(getString(R.string.no_track)) )
						title = "";
					else
						title = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isUrl() ) {
						url = currentItem.uri;
						// A space separates the title from the url, and is omitted when the title
						// is empty.
						if ( title.length() > 0 )
							title += " ";
						title += url;
					}
				} else if ( playlist != null && playlist.getCurrentIndex() != -1 )
					title = describeTrack(playlist.getCurrentItem());
				else
					title = "";
				if ( title.length() == 0 )
					title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);
				bHandled = true;
				break; }
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat items act only when a playlist exists. Otherwise they fall through to
				// the base class.
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					bHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					bHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					bHandled = true;
				}
				break;
			case R.id.goto_current_track:
				// This item only shows a toast saying there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				bHandled = true;
				break;
			case R.id.stop:
				if ( audioService != null ) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				bHandled = true;
				break;
		}
		return bHandled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		configChanging = false;
	}

	/**
	 * True only for a non-null value that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		boolean result;
		if ( html == null )
			result = false;
		else
			result = !html.equals(lastBadHtml);
		return result;
	}

	/**
	 * Builds a share line for one item. For example, title "Intro", artist "Band", album "Live"
	 * gives "Intro (Band, Live)". URL items get " " and the uri appended, an untitled item uses
	 * its uri alone, and the result is always wrapped in listening_to.
	 */
	private String describeTrack(AudioItem audioItem) {
		String trackTitle = "";
		if ( audioItem != null ) {
			String title = audioItem.title;
			if ( title != null && title.length() > 0 ) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean bHaveArtist = artist != null && artist.length() > 0;
				boolean bHaveAlbum = album != null && album.length() > 0;
				boolean bHaveYear = year != null && year.length() > 0;
				if ( bHaveArtist || bHaveAlbum || bHaveYear ) {
					title += " (";
					if ( bHaveArtist ) {
						title += artist;
						if ( bHaveAlbum ) {
							title += ", ";
							title += album;
						}
						if ( bHaveYear ) {
							title += ", ";
							title += year;
						}
					} else if ( bHaveAlbum ) {
						title += album;
						if ( bHaveYear ) {
							title += ", ";
							title += year;
						}
					} else if ( bHaveYear )
						title += year;
					title += ")";
				}
				trackTitle = title;
				if ( audioItem.isUrl() ) {
					if ( trackTitle.length() > 0 )
						trackTitle += " ";
					trackTitle += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if ( url != null && url.length() > 0 )
					trackTitle = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Runs every time a dialog is shown. For 2 it refreshes the info text, and for 3 it starts the
	 * loader that matches the pending item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch ( id ) {
			case 2:
				updateTrackInfoText();
				break;
			case 3:
				// Nothing is pending, for example after the load finished or was cancelled before
				// a restore. The dismissal and its toast are posted so they run after this prepare
				// call returns.
				if ( gettingTrackInfo == null ) {
					if ( handler != null )
						handler.post(new Audio620586TrackInfoErrorRunnable(this));
					break;
				}
				// Captured as final because the callbacks and the posted runnable keep a reference
				// to the item.
				final AudioItem item = gettingTrackInfo;
				if ( item.source.isLiveStream() ) {
					// A live item fetches stream info only when its uri differs from lastBadHtml.
					// Otherwise the dialog opens at once with empty info.
					if ( isNewHtml(item.uri) ) {
						gettingTrackInfo = item;
						// The stream result goes to a callback built with this screen and the
						// item. The task is kept in infoLoader so it can be cancelled.
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio620586StreamInfoCallback(this, item));
						infoLoader = streamInfoTask;
						streamInfoTask.execute(item.uri);
						break;
					}
					// An empty MediaInfo makes showTrackInfo skip the listener statistics.
					onTrackInfoLoaded(item, MediaInfo.empty());
					break;
				}
				gettingTrackInfo = item;
				// The asset and URL loaders share this one callback.
				ResultCallback fileCallback = new Audio620586MetadataCallback(this, item);
				if ( item.isAsset() ) {
					AssetMetadataTask assetLoadTask = new AssetMetadataTask(fileCallback);
					infoLoader = assetLoadTask;
					try {
						String trackFile = item.uri;
						// The asset path is the folder plus "/" plus the uri. For example, folder
						// "sounds" and uri "a.mp3" give "sounds/a.mp3", and a null or empty folder
						// uses the uri alone.
						String playlistFolder = playlist != null ? playlist.folder : null;
						String assetFile = playlistFolder != null && !"".equals(playlistFolder)
								? playlistFolder + "/" + trackFile
								: trackFile;
						// openFd throws an IOException when the asset is missing or cannot be
						// opened as a file descriptor.
						AssetFileDescriptor fd = getAssets().openFd(assetFile);
						assetLoadTask.execute(fd);
					} catch ( IOException ioException ) {
						// If the asset cannot be opened, the pending state is cleared and the
						// progress dialog gives way to the info dialog with only the title and
						// description.
						ioException.printStackTrace();
						infoLoader = null;
						gettingTrackInfo = null;
						if ( handler != null )
							handler.post(new Audio620586TrackInfoRunnable(this, item));
					}
					break;
				}
				// Items that are neither live nor assets are read by the URL metadata loader using
				// their uri.
				UrlMetadataTask shoutcastLoadTask = new UrlMetadataTask(fileCallback);
				infoLoader = shoutcastLoadTask;
				shoutcastLoadTask.execute(item.uri);
				break;
			default:
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes before the menu
	 * opens. The repeat default is off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if ( shuffleMenuItem != null ) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if ( subMenu != null ) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int selectedItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem menuItem = subMenu.findItem(selectedItemId);
				if ( menuItem != null )
					menuItem.setChecked(true);
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if ( repeatMenuItem != null ) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if ( subMenu != null ) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selectedItemId = R.id.repeat_mode_off;
				switch ( repeatMode ) {
					case OFF:
						selectedItemId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						selectedItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						selectedItemId = R.id.repeat_mode_single;
						break;
				}
				MenuItem menuItem = subMenu.findItem(selectedItemId);
				if ( menuItem != null )
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the pending type. The sound is set only when the first result is a
	 * grant, so an interrupted request with an empty results array does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared for every request code, including ones passed on to the base
		// class.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Only expandable playlists do anything here. EXPANDED re-runs the expansion, SAVED reloads
	 * the cache with the default age limit, and other statuses leave the playlist alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if ( playlistExpandable ) {
			AdManager.refresh();
			PlaylistStatus status = Audio620586_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistCache(Audio620586_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called during a configuration change before the screen is destroyed, which is why the
		// flag is set here. onPause resets it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stored only while a load is pending, so onCreate reads null otherwise.
		if ( gettingTrackInfo != null )
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read and saved only while it is open and its scroll view
		// exists. Otherwise onCreate restores 0.
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollview != null ) {
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type is re-read from the preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only once, even across repeated starts. BIND_AUTO_CREATE creates the service if it
		// is not running, and the connection callback then fills audioService.
		if ( !serviceBound && !serviceBindRequested )
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.lorrerel.fahd_arif2020.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound again on each start until its connection sets cacheBound.
		if ( !cacheBound )
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// The null checks stop a receiver from being registered twice. onStop unregisters each one
		// and sets it back to null.
		if ( audioReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.lorrerel.fahd_arif2020.broadcast.STATE_CHANGED");
			filter.addAction("com.lorrerel.fahd_arif2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorrerel.fahd_arif2020.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorrerel.fahd_arif2020.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorrerel.fahd_arif2020.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null )
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.lorrerel.fahd_arif2020.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorrerel.fahd_arif2020.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if ( playlistReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		if ( cacheServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.lorrerel.fahd_arif2020.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.lorrerel.fahd_arif2020.AudioCache.broadcast.ERROR");
			filter.addAction("com.lorrerel.fahd_arif2020.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.lorrerel.fahd_arif2020.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.lorrerel.fahd_arif2020.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.lorrerel.fahd_arif2020.AudioCache.broadcast.SAVED");
			filter.addAction("com.lorrerel.fahd_arif2020.AudioCache.broadcast.LOADED");
			filter.addAction("com.lorrerel.fahd_arif2020.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.lorrerel.fahd_arif2020.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}

		// Before the first connection audioService is still null, so this shows the idle "no
		// track" state.
		refreshPlaybackState();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding.
		if ( playlistExpandable ) {
			if ( !Audio620586_PlaylistManager.isSavingOrExpanding(this) )
				savePlaylist();
		}
		if ( cacheTask != null ) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Also unbinds when a bind was requested but has not connected yet, so that request is
		// released.
		if ( serviceBound || serviceBindRequested )
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if ( cacheBound )
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if ( audioReceiver != null ) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if ( ringtoneReceiver != null ) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null ) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if ( cacheServiceReceiver != null ) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		// Dropping these references makes them be looked up again. A pending progress update then
		// finds seekBar null and stops rescheduling itself.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A backgroundColor of -1 leaves the control bar background unchanged. The swatch is always
	 * applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int swatchColor) {
		if ( backgroundColor != -1 ) {
			toolbarColor = backgroundColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if ( linearLayout != null )
				linearLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(swatchColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row that no longer exists, are ignored.
		if ( position < 0 )
			return;
		playTrack(position);
		String event = getEventName();
		String screenName = getActivityTitleForAnalytics();

	}

	/**
	 * Each entry's group id picks the action and its item id carries the row position. For
	 * example, the ringtone entry on row 4 is group 1, item 4, which onContextItemSelected
	 * decodes.
	 */
	@Override
	public void onCreateContextMenuItem(ContextMenu menu, int position) {
		if ( playlist != null && playlist.isValidIndex(position) ) {
			AudioItem item = playlist.getItem(position);
			if ( item != null ) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry is offered only on devices with a phone radio.
			if ( ringtoneAllowed && hasCellularNetwork() )
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if ( notificationAllowed )
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if ( alarmAllowed )
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if ( shareAllowed )
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position, and -1 is passed to the base class.
		int itemId = item.getItemId();
		if ( itemId == -1 )
			return super.onContextItemSelected(item);
		AudioItem audioItem;
		int groupId = item.getGroupId();
		switch ( groupId ) {
			case 1:
				// When writing system settings is already allowed, the request goes straight to
				// the storage permission step. Otherwise the system settings screen is shown
				// first, and onActivityResult resumes the request.
				if (ringtoneAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
					else
						requestWriteSettingsPermission(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, itemId);
					else
						requestWriteSettingsPermission(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, itemId);
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, itemId);
					else
						requestWriteSettingsPermission(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, itemId);
				}
				break;
			case 4:
				if (shareAllowed) {
					// Shares describeTrack's line for the chosen row, or shows an error toast when
					// the row or the playlist is missing.
					Intent intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String trackTitle = describeTrack(audioItem);
							if (trackTitle.length() == 0)
								trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				break;
			case 6:
				if ( playlist != null ) {
					audioItem = playlist.getItem(itemId);
					if ( audioItem != null ) {
						// Records the item and shows the progress dialog. onPrepareDialog then
						// starts the loader.
						gettingTrackInfo = audioItem;
						showDialog(3);
					}
				}
				break;
			// Download and play. Once the download finishes, the cache service fires a
			// PendingIntent that plays this row, carrying the playlist id, the manager key prefix,
			// the title if any, and a nested PendingIntent that reloads the saved playlist file.
			case 11: {
				if ( playlist != null ) {
					audioItem = playlist.getItem(itemId);
					if ( audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream() ) {

						// Fresh request codes keep each PendingIntent separate from the others
						// instead of reusing a matching one.
						int nextNotificationId = RequestCodes.next();
						boolean bUseRemoteControllableIntent = false;
						int type = 0;
						Playlist playlist1 = playlist;
						String sTitle = audioItem.title;
						Intent playIntent = new Intent("com.lorrerel.fahd_arif2020.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.lorrerel.fahd_arif2020.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", type);

						if ( playlist1 != null )
							playIntent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYLIST_ID", playlist1.id);
						playIntent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYLIST_MANAGER_PREFIX", Audio620586_PlaylistManager.getKeyPrefix());

						if (sTitle != null && !sTitle.isEmpty())
							playIntent.putExtra("com.lorrerel.fahd_arif2020.extra.TITLE", sTitle);
						Intent loadIntent = Audio620586_PlaylistManager.createLoadIntent(this, "Audio620586_playlist.json");
						int requestCode = RequestCodes.next();
						int intentFlags = 0;
						PendingIntent loadPIntent = PendingIntent.getService(this, requestCode, loadIntent, intentFlags);
						playIntent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYLIST_LOAD_INTENT", loadPIntent);
						requestCode = nextNotificationId;
						PendingIntent playPIntent = PendingIntent.getService(this, requestCode, playIntent, intentFlags);
						if ( playPIntent == null )
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						else {
							// Calls the bound cache service directly. Otherwise it sends the same
							// request as an intent through the application context.
							if ( cacheService != null ) {
								cacheService.download(audioItem.uri, bUseRemoteControllableIntent, true, playPIntent);
							} else {
								Intent intent = new Intent("com.lorrerel.fahd_arif2020.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.lorrerel.fahd_arif2020.extra.AUTOPLAY", true);
								intent.putExtra("com.lorrerel.fahd_arif2020.extra.AUTOPLAY_INTENT", playPIntent);
								startService(intent);
							}
							String event = getEventName();
							String screenName = getActivityTitleForAnalytics();
						}
					}
				}
				break;
			}
			// Download only, without playback. Live streams and items that are not downloadable
			// are skipped.
			case 12: {
				if ( playlist != null ) {
					audioItem = playlist.getItem(itemId);
					if ( audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream() ) {
						if ( cacheService != null )
							cacheService.downloadFile(audioItem.uri);
						else {
							Intent downloadIntent = new Intent("com.lorrerel.fahd_arif2020.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.lorrerel.fahd_arif2020.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			// Cancelling a download needs the bound cache service. Without it nothing happens.
			case 13: {
				if ( playlist != null && cacheService != null ) {
					audioItem = playlist.getItem(itemId);
					if ( audioItem != null )
						cacheService.cancelDownload(audioItem.uri);
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(itemId);
				String event = getEventName();
				String screenName = getActivityTitleForAnalytics();
				break;
			}
			// Pauses only when the service plays this playlist and the row is playable.
			// setAutoStart(false) is applied before the pause.
			case 16: {
				if ( audioService != null && playlist != null ) {
					boolean bCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId);
					if ( bCurrentItem ) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// Stops under the same condition as pause.
			case 17: {
				if ( audioService != null && playlist != null ) {
					boolean bCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId);
					if ( bCurrentItem ) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// Rewinds a row. When it is the service's current track the player seeks to 0, and in
			// either case the cache's saved progress for that uri is reset if the cache service is
			// bound.
			case 18: {
				if ( audioService != null && playlist != null ) {
					boolean bUpdated = false;
					boolean bCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId);
					if ( bCurrentItem ) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if ( cacheService != null )
							cacheService.setProgress(playlist.getItemUri(itemId), 0);
						bUpdated = true;
					}
					else if ( cacheService != null ) {
						cacheService.setProgress(playlist.getItemUri(itemId), 0);
						bUpdated = true;
					}
					if ( bUpdated ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19: {
				if ( playlist != null ) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null)
							cacheService.deleteCache(audioItem.uri);
						else {
							Intent deleteIntent = new Intent("com.lorrerel.fahd_arif2020.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Every group handled above reports the item as consumed, even when its guards let nothing
		// happen.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen, the remembered request resumes only if writing
		// settings is now allowed. Otherwise it is dropped.
		if ( requestCode == REQUEST_WRITE_SETTINGS_FOR_ACTION_MANAGE_WRITE_SETTINGS ) {
			if ( canWriteSettings() ) {
				if ( pendingPermissionRequest != -1 && pendingPermissionTrack != -1 )
					setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Adopts the service once it is bound. An empty service receives this playlist, a service on
	 * the same playlist gives its instance to this screen, and a service playing another playlist
	 * is left alone.
	 */
	private class AudioServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackState();
			if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
				startBlinking();
			if ( playlist != null && audioService != null ) {
				Playlist other = audioService.getPlaylist();
				if ( other == null || other.size() == 0 ) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if ( playlist.isSamePlaylist(other) ) {
					// Both sides then share one Playlist object, so index changes made by the
					// service appear in the list.
					playlist = other;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if ( adapter != null )
						adapter.setPlaylist(other);
				}
				// Consumes a pending auto-play here if refreshPlaylistView has not already done
				// so.
				if ( pendingAutoPlayTrack >= 0 ) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				} else if ( autoPlayPending ) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}

		AudioServiceConnection() {
		}
	}

	/**
	 * When the cache service connects, it selects the active cache file, then calls
	 * mergeAndDeleteCache with this screen's own cache file name, and restarts the sync task,
	 * cancelling any earlier run.
	 */
	private class AudioCacheServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setActiveCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio620586_cache.dat");
			if ( cacheTask != null )
				cacheTask.cancel(true);
			cacheTask = new CacheSyncTask();
			// owner must be set before execute, because doInBackground reads every field through
			// it.
			cacheTask.owner = Audio620586.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingConnection = null;
		}

		private AudioCacheServiceConnection() {
		}
	}

	/**
	 * Each connection object is created once per instance, because unbindService must receive the
	 * same object that bindService was given.
	 */
	private ServiceConnection playerConnection = new AudioServiceConnection();
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection();
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * On each tick the elapsed time label alternates between visible and invisible. For example,
	 * visible, then invisible on the next tick.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		String name = "Audio".toLowerCase();
		name += "_event";
		return name;
	}

	/**
	 * Replaces the refresh item with a progress view. If the menu does not exist yet, the request
	 * is remembered and applied in onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean startProgressWhenReady = true;
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		this.startProgressWhenReady = startProgressWhenReady;
	}

	/**
	 * Restores the plain refresh item and drops any deferred spinner request.
	 */
	private void hideRefreshAction() {
		if ( refreshMenuItem != null )
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		startProgressWhenReady = false;
	}

	/**
	 * Fills the trackInfo fields. A non-empty MediaInfo adds the stream's song title below the
	 * item title and a block of listener and bitrate lines, with online shown when streamStatus is
	 * non-zero. Artist, album and year are always cleared.
	 */
	private void showTrackInfo(AudioItem audioItem, MediaInfo mediaInfo) {
		String shoutcastText;
		// Compared by identity with the shared empty instance, which is what the stream path
		// passes when no fetch is made.
		if ( mediaInfo != null && mediaInfo != MediaInfo.empty() ) {
			String newline = System.getProperty("line.separator");
			int currentListeners = mediaInfo.currentListeners;
			int totalListeners = mediaInfo.uniqueListeners;
			int peakListeners = mediaInfo.peakListeners;
			int maxListeners = mediaInfo.maxListeners;
			if ( mediaInfo.getSongTitle().length() > 0 )
				trackInfoTitle = audioItem.title + newline + newline + mediaInfo.getSongTitle();
			else
				trackInfoTitle = audioItem.title;
			StringBuilder builder = new StringBuilder()
					.append(getString(mediaInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners, currentListeners, totalListeners))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, peakListeners))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, maxListeners))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, mediaInfo.bitrate));
			shoutcastText = builder.toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	// Closes the progress dialog and opens the track info dialog on the UI thread.
	void onTrackInfoLoaded(final AudioItem audioItem, final MediaInfo mediaInfo) {
		// Cleared before posting so a later cancel of dialog 3 finds no loader to stop.
		infoLoader = null;
		gettingTrackInfo = null;
		if ( handler != null ) {
			handler.post(new Runnable() {
				public void run() {
					// Removing dialog 3 makes the next load build a new progress dialog.
					removeDialog(3);
					showTrackInfo(audioItem, mediaInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Ends the pending track info request.
	 */
	void resetTrackInfo() {
		infoLoader = null;
		gettingTrackInfo = null;
	}

	/**
	 * A fresh track info dialog opens at the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Pushes the track info fields into dialog 2's views. It does nothing until showingTrackInfo
	 * is set and the dialog view exists; showDialog(2) then fills the views through onPrepareDialog.
	 */
	void updateTrackInfoText() {
		if ( showingTrackInfo && trackInfoView != null ) {
			TextView trackInfoTextView;
			trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (trackInfoTextView != null)
				trackInfoTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			// Artist, album, year, stats and description each follow the same rule: the heading,
			// divider and text are shown only when the value is non-empty, and are removed from
			// the layout otherwise.
			View trackInfoHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View trackInfoLineView = trackInfoView.findViewById(R.id.artist_line);
			trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (trackInfoHeadingView != null)
					trackInfoHeadingView.setVisibility(View.VISIBLE);
				if (trackInfoLineView != null)
					trackInfoLineView.setVisibility(View.VISIBLE);
				if (trackInfoTextView != null) {
					trackInfoTextView.setText(trackInfoArtist);
					trackInfoTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (trackInfoHeadingView != null)
					trackInfoHeadingView.setVisibility(View.GONE);
				if (trackInfoLineView != null)
					trackInfoLineView.setVisibility(View.GONE);
				if (trackInfoTextView != null)
					trackInfoTextView.setVisibility(View.GONE);
			}
			trackInfoHeadingView = trackInfoView.findViewById(R.id.album_heading);
			trackInfoLineView = trackInfoView.findViewById(R.id.album_line);
			trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (trackInfoHeadingView != null)
					trackInfoHeadingView.setVisibility(View.VISIBLE);
				if (trackInfoLineView != null)
					trackInfoLineView.setVisibility(View.VISIBLE);
				if (trackInfoTextView != null) {
					trackInfoTextView.setText(trackInfoAlbum);
					trackInfoTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (trackInfoHeadingView != null)
					trackInfoHeadingView.setVisibility(View.GONE);
				if (trackInfoLineView != null)
					trackInfoLineView.setVisibility(View.GONE);
				if (trackInfoTextView != null)
					trackInfoTextView.setVisibility(View.GONE);
			}
			trackInfoHeadingView = trackInfoView.findViewById(R.id.year_heading);
			trackInfoLineView = trackInfoView.findViewById(R.id.year_line);
			trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (trackInfoHeadingView != null)
					trackInfoHeadingView.setVisibility(View.VISIBLE);
				if (trackInfoLineView != null)
					trackInfoLineView.setVisibility(View.VISIBLE);
				if (trackInfoTextView != null) {
					trackInfoTextView.setText(trackInfoYear);
					trackInfoTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (trackInfoHeadingView != null)
					trackInfoHeadingView.setVisibility(View.GONE);
				if (trackInfoLineView != null)
					trackInfoLineView.setVisibility(View.GONE);
				if (trackInfoTextView != null)
					trackInfoTextView.setVisibility(View.GONE);
			}
			trackInfoHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			trackInfoLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (trackInfoHeadingView != null)
					trackInfoHeadingView.setVisibility(View.VISIBLE);
				if (trackInfoLineView != null)
					trackInfoLineView.setVisibility(View.VISIBLE);
				if (trackInfoTextView != null) {
					trackInfoTextView.setText(trackInfoShoutcast);
					trackInfoTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (trackInfoHeadingView != null)
					trackInfoHeadingView.setVisibility(View.GONE);
				if (trackInfoLineView != null)
					trackInfoLineView.setVisibility(View.GONE);
				if (trackInfoTextView != null)
					trackInfoTextView.setVisibility(View.GONE);
			}
			trackInfoHeadingView = trackInfoView.findViewById(R.id.description_heading);
			trackInfoLineView = trackInfoView.findViewById(R.id.description_line);
			trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (trackInfoHeadingView != null)
					trackInfoHeadingView.setVisibility(View.VISIBLE);
				if (trackInfoLineView != null)
					trackInfoLineView.setVisibility(View.VISIBLE);
				if (trackInfoTextView != null) {
					trackInfoTextView.setText(trackInfoDescription);
					trackInfoTextView.setVisibility(View.VISIBLE);
					// The saved scroll offset is applied after layout by posting, because
					// scrolling before the text is measured would be clamped.
					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						scroll.post(new Runnable() {
							public void run() {
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (trackInfoHeadingView != null)
					trackInfoHeadingView.setVisibility(View.GONE);
				if (trackInfoLineView != null)
					trackInfoLineView.setVisibility(View.GONE);
				if (trackInfoTextView != null)
					trackInfoTextView.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Tints the shuffle button. SHUFFLE keeps the current icon in the primary color, and
	 * SEQUENTIAL resets the icon in the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( button == null )
			return;
		int color;
		switch ( shuffleMode ) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist. The service's copy is
	 * shuffled separately only when it does not hold the same tracks as the local one. The choice
	 * is saved to the preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if ( playlist != null ) {
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
		Playlist servicePlaylist;
		if ( audioService != null )
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist)) )
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode sees the new value straight away.
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
			showToast(message);
	}

	/**
	 * Shows the repeat mode: OFF in the secondary color, ONE_TRACK with the repeat-one icon, and
	 * ALL_TRACKS with the plain icon, both in the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if ( view == null )
			return;
		int color;
		switch ( repeatMode ) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The service is told first, then the local playlist, the indicator and the preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if ( audioService != null )
			audioService.setRepeatMode(repeatMode);
		if ( playlist != null )
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
			showToast(message);
	}

	// Hands the new playlist to the audio service, keeping the track that is currently playing selected.
	private void syncPlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist there is nothing to hand over.
		if ( audioService == null || newPlaylist == null )
			return;
		Playlist current = audioService.getPlaylist();
		if ( current != null ) {
			Playlist.checkState();
			// When the service's playlist differs from the local one but is the same playlist as
			// the new one, its current track is carried over. A service playing an unrelated
			// playlist returns here and keeps it.
			if ( !current.isEquivalent(playlist) ) {
				if ( !current.isSamePlaylist(newPlaylist) )
					return;
				int index = current.getCurrentIndex();
				// The service's index is trusted only if it still points at the service's current
				// item. Otherwise the item is searched for in the new list, then by uri. For
				// example, if the item now sits at 5, setCurrentIndex(5) is called, and -1 leaves
				// the index unchanged.
				if ( index == -1 || !AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem()) ) {
					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null ) {
						index = newPlaylist.indexOf(currentItem);
						if ( index == -1 )
							index = newPlaylist.indexOfUri(currentItem.uri);
					} else
						index = -1;
				}
				if ( newPlaylist.isValidIndex(index) )
					newPlaylist.setCurrentIndex(index);
			}
			// The new playlist takes over the service's playback state before it replaces the
			// service's playlist.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Selects the row, then plays it only when the adapter has an item there and the service is
	 * bound. The play intent carries the position as its track index.
	 */
	private void playTrack(int position) {
		if ( playlist != null )
			playlist.setCurrentIndex(position);
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
		if ( audioItem != null && audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lorrerel.fahd_arif2020.extra.TRACK_INDEX", position);
			startService(intent);
			// Forces setTrackTitle to look the title view up again.
			titleView = null;
			// If the connection was lost, the play intent is reused to bind again. Otherwise the
			// controls are refreshed at once.
			if ( !serviceBound ) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else
				refreshPlaybackState();
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. The template is
	 * stored in the manager before the service starts, and the result arrives as PLAYLIST_EXPANDED
	 * or an error broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio620586_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio620586/playlist_1068087_841869_620586";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist template = builder.build();
		Audio620586_PlaylistManager.setCurrentPlaylist(template);
		intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILES_RES_ID", R.array.Audio620586_track_files);
		intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio620586_track_titles);
		intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio620586_track_descriptions);
		intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio620586_track_types);
		intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME", "Audio620586_playlist.json");
		intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Asks the manager to load the saved playlist file, with an age limit in milliseconds.
	 * PlaylistManagerReceiver handles the loaded or not-loaded answer.
	 */
	private void loadPlaylistCache(long maxAgeMillis) {
		Intent intent = new Intent("com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager.action.LOAD", null, this, Audio620586_PlaylistManager.class);
		intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME", "Audio620586_playlist.json");
		intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.lorrerel.fahd_arif2020.Audio620586.PlaylistManager.action.SAVE", null, this, Audio620586_PlaylistManager.class);
		intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME", "Audio620586_playlist.json");
		// The manager reads the playlist from its static state, so it must be set before the save
		// request starts.
		Audio620586_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use, with this screen as all three listeners, and afterwards
	 * only swaps its playlist. The saved scroll position is then restored.
	 */
	private void refreshPlaylistView() {
		if ( recyclerView == null )
			return;
		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio620586));
		} else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		if ( playlist != null && audioService != null ) {
			// The pending track is cleared whether or not it played. Playback starts only if the
			// service is stopped, or paused on a different playlist.
			if ( pendingAutoPlayTrack >= 0 ) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() || (audioService.isPaused() && !samePlaylist)  )
					playTrack(pendingAutoPlayTrack);
				pendingAutoPlayTrack = -1;
			}
			else {
				// With no pending track and no auto-play request it returns here, leaving the
				// flags untouched.
				if ( !autoPlayPending )
					return;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() || (audioService.isPaused() && !samePlaylist)  )
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * loadRepeatMode falls back to OFF when the key is missing, so the playlist and service
	 * fallbacks apply only when getPrefs yields null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if ( repeatMode == null ) {
			if ( playlist != null )
				repeatMode = playlist.repeatMode;
			else if ( audioService != null )
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Resolved the same way as the repeat mode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if ( shuffleMode == null ) {
			if ( playlist != null )
				shuffleMode = playlist.shuffleMode;
			else if ( audioService != null )
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			// The stored text must be a constant name, which holds because setShuffleMode writes
			// name().
			return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else
			return null;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		else
			return null;
	}

	/**
	 * A named preferences file for the modes, separate from the per-activity file that
	 * getPreferences uses for the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.lorrerel.fahd_arif2020.AudioActivity", Context.MODE_PRIVATE);
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if ( prefs != null ) {
			// Returns to the row saved by saveScrollPosition, or row 0 when none was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if ( layoutManager != null )
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveScrollPosition() {
		if ( layoutManager == null )
			return;
		// Uses the first fully visible row. When no row is fully visible, NO_POSITION is stored as
		// 0.
		int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if ( firstPosition == RecyclerView.NO_POSITION )
			firstPosition = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putInt("listIndex", firstPosition);
				if ( playlist != null ) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Syncs the control bar with the service. While the service plays this playlist it enables
	 * seeking, sets the maximum and times, and keeps the progress updater running. Otherwise it
	 * shows a disabled idle bar with "no track".
	 */
	private void refreshPlaybackState() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ( seekBar != null ) {
			if ( audioService != null && isPlayingCurrentPlaylist() ) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// A title already on screen is kept unless it is empty or "no track". This
					// preserves an error message shown earlier.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					String position;
					int currentPosition = audioService.getPosition();
					// -1 means the position is not known yet, which shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						position = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						position = "0:00";
					}
					setCurrentTime(position);
					String duration;
					int totalPosition = audioService.getDuration();
					if (totalPosition != -1)
						duration = TimeFormatter.format(totalPosition);
					else
						duration = "0:00";
					setTotalTime(duration);
					// Starts the once-per-second progress updater, which reschedules itself while
					// playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only the user's own drags reach seekTo. Programmatic setProgress calls
						// pass fromUser false, so they never feed back into the player.
						if ( fromUser && audioService != null ) {
							if ( isPlayingCurrentPlaylist() )
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				};
				seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
				// The listener is replaced on every refresh, and the play and pause buttons follow
				// the service's current state.
				updateControls(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updateControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void startBlinking() {
		if ( blinkTimer != null )
			blinkTimer.start();
	}

	/**
	 * Needs the elapsed time label to exist. Stopping always leaves the label visible.
	 */
	private void stopBlinking() {
		if ( blinkTimer != null && currentTimeView != null ) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when the service is bound, a playlist exists, and the service holds this same
	 * playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * True when there is no TelephonyManager or when the phone type is not NONE. For example, a
	 * device reporting PHONE_TYPE_NONE gives false, and the ringtone option is hidden.
	 */
	private boolean hasCellularNetwork() {
		boolean result;
		TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if ( mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE )
			result = true;
		else
			result = false;
		return result;
	}

	/**
	 * Before API 23 there is no runtime check for writing settings, so this returns true.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if ( Build.VERSION.SDK_INT < 23 )
			result = true;
		else
			result = Settings.System.canWrite(this);
		return result;
	}

	/**
	 * Remembers the request, asks for confirmation, and then opens the system screen for this
	 * package. onActivityResult resumes or drops the request.
	 */
	private void requestWriteSettingsPermission(int type, int from) {
		pendingPermissionRequest = type;
		pendingPermissionTrack = from;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch ( which ) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.lorrerel.fahd_arif2020"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_FOR_ACTION_MANAGE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button index.
	 * Dismissing the dialog runs the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder = builder.setMessage(message);
		builder = builder.setPositiveButton(android.R.string.ok, listener);
		builder = builder.setNegativeButton(android.R.string.cancel, listener);
		builder = builder.setOnCancelListener(cancelListener);
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * -1 takes the primary color from the toolbar theme's foreground, and keeps the previous value
	 * if the theme attribute is missing. The secondary color is derived from the primary one, and
	 * both are then applied to the controls.
	 */
	private void applyThemeColors(int swatchColor) {
		int themeId;
		if ( swatchColor == -1 ) {
			themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if ( themeId != 0 ) {
				swatchColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, themeId));
				primaryColor = swatchColor;
			}
		} else
			primaryColor = swatchColor;
		// The secondary color stays equal to the primary one unless a toolbar theme supplies a
		// separate control color.
		secondaryColor = primaryColor;
		themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if ( themeId != 0 ) {
			int newIconColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.resolveTheme(this, themeId), primaryColor);
			secondaryColor = newIconColor;
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if ( imageView != null )
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if ( imageView != null )
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if ( textView != null )
			textView.setTextColor(primaryColor);
		textView = (TextView) findViewById(R.id.time_current);
		if ( textView != null )
			textView.setTextColor(primaryColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if ( imageView != null )
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if ( imageView != null )
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if ( imageView != null )
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if ( imageView != null )
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if ( textView != null )
			textView.setTextColor(primaryColor);
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, and that the item is not a live stream. Setting a ringtone also requires a phone
	 * radio. Only then is SetRingtoneService started with the item, folder and type.
	 */
	private void setRingtone(int from, int type) {
		Intent ringtoneIntent;
		if ( isExternalStorageMounted() ) {
			if ( playlist != null ) {
				AudioItem audioItem = playlist.isValidIndex(from) ? playlist.getItem(from) : null;
				if ( audioItem != null ) {
					if ( audioItem.source.isLiveStream() )
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					else if ( !hasCellularNetwork() && type == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.lorrerel.fahd_arif2020.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.lorrerel.fahd_arif2020.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.lorrerel.fahd_arif2020.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Only the three RingtoneManager types reach this method. Any other value throws.
	 */
	private String getTypeLabel(int type) {
		String typeString;
		switch ( type ) {
			case RingtoneManager.TYPE_RINGTONE:
				typeString = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeString = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeString = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeString;
	}

	/**
	 * Looks the label up lazily and does nothing if the layout lacks it.
	 */
	private void setCurrentTime(String time) {
		if ( currentTimeView == null )
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if ( currentTimeView != null )
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time) {
		if ( totalTimeView == null )
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if ( totalTimeView != null )
			totalTimeView.setText(time);
	}

	/**
	 * Empty messages are ignored. The single toast has its text replaced and is shown again.
	 */
	private void showToast(String message) {
		if ( message != null && message.length() > 0 ) {
			if ( toast == null )
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if ( toast != null ) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * statusText is recorded even when the title view cannot be found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if ( titleView == null )
			titleView = (TextView) findViewById(R.id.track_title);
		if ( titleView != null )
			titleView.setText(title);
	}

	/**
	 * The pause button is shown only when playing is true and the service holds this playlist. For
	 * example, a Playing broadcast for another playlist still shows play.
	 */
	private void updateControls(boolean playing) {
		boolean showPause;
		boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
		if ( !playing || !isPlayingCurrentPlaylist )
			showPause = false;
		else
			showPause = true;
		if ( playButton == null )
			playButton = (ImageButton) findViewById(R.id.play);
		if ( playButton != null ) {
			if ( showPause )
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if ( pauseButton != null ) {
			if ( showPause )
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Updates the seek bar every second while the service plays. The chain stops once the service
	 * is null, the seek bar has been cleared, or playback is no longer active.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if ( audioService == null )
				return;
			else if ( seekBar != null ) {
				int position;
				position = audioService.getPosition();
				// -1 means no known position, so the label shows 0:00.
				if ( position != -1 ) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if ( audioService.isPlaying() )
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
}
