/*
 * Runs one screen that lists a fixed set of audio tracks and drives playback of them. The track
 * list comes either straight from resource arrays or, when those arrays hold an expandable entry,
 * from a playlist manager service that loads a saved JSON file or expands the arrays in the
 * background. The activity binds to AudioService for playback and to AudioCacheService for
 * download state, and registers local broadcast receivers that keep the seek bar, title and
 * buttons in step with the service. The playlist field, the two service references and the track
 * info fields are shared by the receivers, the service connections, the background cache pass and
 * the dialogs. Binding and receiver registration happen in onStart and are undone in onStop, so
 * anything that needs a service must wait for its connection callback.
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
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own button click, track click and context menu listener, so the control bar and the
 * list adapter both route their events back into this one instance.
 */
public class Audio620589 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
	//context menu groups; the first four double as permission request codes
	private static final int CONTEXT_MENU_GROUP_SET_AS_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	/**
	 * Group 6 is not a permission request code: choosing it stores the track in
	 * pendingTrackInfoItem and opens progress dialog 3, whose prepare step starts the metadata
	 * fetch.
	 */
	private static final int CONTEXT_MENU_GROUP_SHOW_METADATA = 6;
	/**
	 * In groups 11 to 19 the menu item id is the track index, as in the other groups, and each
	 * group acts on the cache service or the player for that one index.
	 */
	private static final int CONTEXT_MENU_TOP_LEVEL_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_TOP_LEVEL_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_TOP_LEVEL_GROUP_UNDOWNLOAD = 13;
	private static final int CONTEXT_MENU_TOP_LEVEL_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_TOP_LEVEL_GROUP_PLAY_NOW = 15;
	private static final int CONTEXT_MENU_TOP_LEVEL_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_TOP_LEVEL_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_TOP_LEVEL_GROUP_RESET = 18;
	private static final int CONTEXT_MENU_TOP_LEVEL_GROUP_DELETE = 19;

	/**
	 * Static, so one checker instance serves every instance of this activity; isParentReachable
	 * passes it this activity and the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView playlistView = null;
	protected LinearLayoutManager layoutManager = null;

	/**
	 * -1 means not yet resolved; onCreate fills it once from AppInfo, and the share paths pass it
	 * to AppInfo.getAppName.
	 */
	int appNameRes = -1;
	/**
	 * Track index taken from the launching intent extra "AutoPlayTrack"; -1 means none.
	 * refreshList or the audio service connection consumes it and sets it back to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, the next refreshList or audio service connection plays track 0 and clears the
	 * flag; an autoPlayTrack value takes priority over it.
	 */
	private boolean refreshPending = false;
	boolean showingTrackInfo = false;
	/**
	 * Context menu group (1 to 3) and track index that wait for a settings or storage permission;
	 * -1 means nothing waits. Every permission outcome resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestIndex = -1;

	/**
	 * The list's playlist. It is replaced when the manager delivers a loaded or expanded playlist,
	 * and onServiceConnected may swap in the service's own object when both describe the same
	 * playlist.
	 */
	private Playlist playlist = null;

	/**
	 * Set in onServiceConnected. bindRequested stops onStart from binding a second time while a
	 * bind is still in flight, and onStop unbinds when either flag is set.
	 */
	private AudioService audioService = null;
	private boolean audioServiceBound = false;
	private boolean bindRequested = false;
	private AudioCacheService audioCacheService = null;
	private boolean cacheServiceBound = false;
	private PendingConnection cacheLoader = null;

	private SeekBar seekBar = null;
	private TextView currentTimeView = null;
	private TextView totalTimeView = null;
	private TextView trackTitleView = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;

	/**
	 * The running metadata fetch, kept so cancelling progress dialog 3 or destroying the activity
	 * can cancel it.
	 */
	InfoLoaderTask metadataTask = null;
	/**
	 * The track whose info is being fetched. It is saved as a parcelable, so a recreated activity
	 * knows a fetch was under way and passes a zero max age to loadPlaylist.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * isNewHtml compares a live stream uri against this value; a uri equal to it skips the stream
	 * info fetch. It is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Scroll offset of the description in dialog 2. It is read from the live view when state is
	 * saved and reset to 0 whenever a new info dialog opens.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown in dialog 2. Empty or null fields hide their heading, line and text views, and
	 * all of them survive recreation through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Content view of dialog 2; it stays null until that dialog is first created, and
	 * updateTrackInfoText does nothing while it is null.
	 */
	private View trackInfoView = null;
	/**
	 * One Toast reused by showToast, so a new message replaces the shown text instead of queuing
	 * another toast.
	 */
	private Toast toast = null;

	/**
	 * Mirrors the last text passed to setTrackTitle, even when the title view is missing. Other
	 * methods compare it with the no_track string to decide whether a title may be replaced or
	 * cleared.
	 */
	private String statusText = null;

	/**
	 * Background colour given to the control bar by onToolbarSwatchReady.
	 */
	private int toolbarColor;

	//color of the player controls
	private int normalColor = 0xdfffffff;

	//color of the shuffle and repeat indicators when off
	private int tintColor = 0xdfffffff;

	/**
	 * These flags gate which context menu entries are added and whether the matching actions run.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareAsAction = true;

	/**
	 * Flipped on every blink tick, so the current time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so runnables posted to it run on the main thread;
	 * metadata callbacks post their dialog changes through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The refresh item is null until the options menu is built. startProgressWhenReady records a
	 * request to show the spinner that arrived before the item existed, and onCreateOptionsMenu
	 * honours it.
	 */
	private MenuItem refreshMenuItem = null;
	private boolean needRefreshAction = false;
	private boolean startProgressWhenReady = false;
	/**
	 * True when the track arrays hold an expandable entry. It enables the load, save and
	 * expand paths.
	 */
	private boolean playlistExpandable = false;

	/**
	 * The current cache reconcile pass. A new connection cancels the previous pass, and onStop
	 * cancels it and clears the field.
	 */
	private CacheSyncTask cacheSyncTask = null;

	/**
	 * Each receiver is null while unregistered; onStart registers only the null ones and onStop
	 * unregisters them and sets them back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver = null;
	private SetRingtoneReceiver ringtoneReceiver = null;
	private PlaylistManagerReceiver playlistReceiver = null;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Handles player broadcasts, but ignores all of them unless the service is playing this
	 * activity's playlist, so playback of another playlist never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			AudioService.PlaybackState state;
			String action = intent.getAction();

			if (!isCurrentPlaylist()) {
				return;
			}

			if ("com.lorrerel.fahd_arif2020.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.STATE");
				intent.getIntExtra("com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws IllegalArgumentException for a name that is not a state and
				// NullPointerException when the extra is absent, so the service must always send a
				// valid state name.
				state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// A pause starts the blinking of the current time, and the Playing, Preparing and
				// Stopped branches all stop it again.
				case Paused:
					updatePlayPauseButtons(false);
					if (progressBlinker != null)
						progressBlinker.start();
					break;

				// A new track is being prepared, so the position display resets to 0:00 and the
				// title is taken from the service's now playing text.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				// onStop sets seekBar to null, so it is looked up again before the reset.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is blanked only when it shows something other than the no_track
					// text; a "no track" label stays as it is.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				//always update the indicator for the currently playing audio item
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				// Each state change redraws the whole list, so the row marking the playing track
				// follows the service.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lorrerel.fahd_arif2020.broadcast.POSITION_CHANGED".equals(action)) {
				//update the seek bar and current time
				if (seekBar != null) {
					// The position uses the same units as getDuration, which updatePlayerUi sets
					// as the seek bar maximum, so the bar and the time text stay aligned.
					int position = intent.getIntExtra("com.lorrerel.fahd_arif2020.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.lorrerel.fahd_arif2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.NOW_PLAYING_TEXT");
				// A missing or empty title shows the no_track text. A non-empty title is blanked
				// instead when the service is stopped and the view already shows something other
				// than no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					//the player has stopped, so the title is cleared
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			} else if ("com.lorrerel.fahd_arif2020.broadcast.TRACK_CHANGED".equals(action)) {
				//nothing to do
			} else if ("com.lorrerel.fahd_arif2020.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a broadcast without a message changes
				// nothing.
				String message = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.lorrerel.fahd_arif2020.SetRingtoneService.RINGTONE_SET".equals(action)) {
				//nothing to do
			} else if ("com.lorrerel.fahd_arif2020.SetRingtoneService.ERROR".equals(action)) {
				//nothing to do
			}
		}
	}

	/**
	 * Handles replies from the playlist manager service. The loaded or expanded playlist is not in
	 * the intent: it is read from the manager's static holder.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.lorrerel.fahd_arif2020.Audio620589.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean wasPlaying = false;
				// The old playlist and the current modes are captured before the swap, so the new
				// playlist takes over the user's shuffle and repeat choice.
				Playlist oldPlaylist = Audio620589.this.playlist;
				Playlist.RepeatMode repeatMode = Audio620589.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio620589.this.getShuffleMode();

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// True when the service has no playlist or is on the one being replaced,
					// meaning the service should follow the new playlist. If the service is on
					// another activity's playlist this stays false and that playlist is left
					// alone.
					wasPlaying = servicePlaylist == null || servicePlaylist.isSamePlaylist(oldPlaylist);
				}

				Playlist newPlaylist = Audio620589_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					// The new object becomes the list's playlist before syncServicePlaylist runs,
					// because that method compares the service's playlist against this field.
					Audio620589.this.playlist = newPlaylist;
					Audio620589.this.playlist.repeatMode = repeatMode;
					Audio620589.this.playlist.shuffleMode = shuffleMode;

					//make sure the audio service has the playlist being used
					syncServicePlaylist(Audio620589.this.playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					//save the playlist in case it was expanded
					savePlaylist();

					// When the service was following the old playlist, it is pointed at the new
					// object again with startIndex reset to 0.
					if (wasPlaying && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();
					// updatePlayerUi never starts the blinker, so a service paused on this
					// playlist restarts it here.
					if (audioService != null && isCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null)
							progressBlinker.start();
					}
				}
			} else if ("com.lorrerel.fahd_arif2020.Audio620589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				//no saved playlist; build it again
				expandPlaylist();
			} else if ("com.lorrerel.fahd_arif2020.Audio620589.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as PLAYLIST_LOADED, except that no save is requested here, because
				// expandPlaylist asks the manager to save after expanding. The spinner is hidden
				// even when no playlist came back.
				boolean wasPlaying = false;
				Playlist oldPlaylist = Audio620589.this.playlist;
				Playlist.RepeatMode repeatMode = Audio620589.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio620589.this.getShuffleMode();

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					wasPlaying = servicePlaylist == null || servicePlaylist.isSamePlaylist(oldPlaylist);
				}

				Playlist newPlaylist = Audio620589_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					Audio620589.this.playlist = newPlaylist;
					Audio620589.this.playlist.repeatMode = repeatMode;
					Audio620589.this.playlist.shuffleMode = shuffleMode;

					//make sure the audio service has the playlist being used
					syncServicePlaylist(Audio620589.this.playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlaying && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			} else if ("com.lorrerel.fahd_arif2020.Audio620589.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				//nothing to do
			} else if ("com.lorrerel.fahd_arif2020.Audio620589.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING
				// hides the spinner, and other statuses are ignored.
				String status = intent.getStringExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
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

	/**
	 * Asks the manager service to load the saved playlist file, passing maxAge in milliseconds.
	 * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.lorrerel.fahd_arif2020.Audio620589.PlaylistManager.action.LOAD", null,
				Audio620589.this, Audio620589_PlaylistManager.class);
		intent.putExtra(
				"com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME",
				"Audio620589_playlist.json");
		intent.putExtra(
				"com.lorrerel.fahd_arif2020.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Each tick flips the current time view between visible and invisible. A Paused state starts
	 * the blinker and stopBlinking stops it.
	 */
	private BlinkTimer progressBlinker =
			new BlinkTimer(new Runnable()
			{
				@Override
				public void run()
				{
					// The time view is looked up lazily by setCurrentTimeText, so early ticks may
					// find nothing to blink.
					if (currentTimeView == null) {
						return;
					}

					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			});

	/**
	 * Polls the service position and reschedules itself on the seek bar every 1000 ms while the
	 * service plays; the first poll that sees playback has ended lets the chain stop.
	 * updatePlayerUi starts a chain.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			// A position of -1 shows 0:00, and SeekBar clamps the negative progress to 0.
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				//repeat this in 1 second
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private void stopBlinking()
	{
		// Does nothing while currentTimeView has not been looked up yet.
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();

			//don't allow it to be left in an invisible state
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability is decided by the shared static checker for this activity and the key
		// "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from the resource array activity_000_classes.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Connection to the audio service. On connect it reconciles which playlist object the activity
	 * and the service share, then runs any play request that was waiting for the service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; audioService may still come out null,
			// which is why each later step checks it.
			ServiceBinder binder = (ServiceBinder) service;

			//get service
			audioService = (AudioService) binder.serviceRef.get();
			// audioServiceBound is set before the UI update so a later onStart does not bind
			// again.
			audioServiceBound = true;

			updatePlayerUi();

			// A service that is already paused on this playlist gets the blinking time display
			// straight away.
			if (audioService != null && isCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null)
					progressBlinker.start();
			}

			//if the service is using the same playlist, swap in its
			//playlist, otherwise set the service to use our current playlist
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service playlist that is null or empty counts as no playlist, so the service
				// is handed ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When both describe the same playlist the service's object is adopted, so
					// index and state changes made by the service show in the list. A different
					// non-empty service playlist is left untouched.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						TrackListAdapter adapter =
								(TrackListAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service gets our playlist with startIndex 0 and auto start off, so
					// handing it over does not start playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// The intent's track wins over a pending refresh; both requests are cleared once
				// one of them has played.
				if (autoPlayTrack >= 0) {
					//play the track after the service loads
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared; the audioService reference stays until onDestroy sets it
		// to null.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioServiceBound = false;
		}
	};

	/**
	 * Connection to the cache service. Every connect selects the cache files and starts a fresh
	 * reconcile pass, because that pass reads the cache service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Unlike the audio connection, the result is used without a null check, so the binder
			// must hold a live cache service.
			ServiceBinder binder = (ServiceBinder) service;

			//get service
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// The shared cache file is made active first; then the file named after this activity
			// is passed to mergeAndDeleteCache, in that order.
			audioCacheService.setActiveCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio620589_cache.dat");

			// The pass needs the cache service, so it starts on each connect.
			if (cacheSyncTask != null) {
				// An earlier pass is cancelled so two passes never update cache state at the same
				// time.
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			// The task reads the activity's fields from its background thread, so the reference
			// must be set before execute.
			cacheSyncTask.activity = Audio620589.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Background pass that brings each tracked cache entry into line with the files on disk, the
	 * network policy and the player's current track. It returns true when it made any change, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the creator before execute; doInBackground and onPostExecute read the playlist,
		 * the services and the list through it.
		 */
		Audio620589 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			// The playlist reference is read once at the start; the loops below read
			// activity.playlist again on each step.
			Playlist playlist = activity.playlist;
			int itemsChanged = 0;

			if (playlist != null && activity.audioCacheService != null) {
				AudioCacheService cache = activity.audioCacheService;
				CacheItem item;
				AudioItem playlistItem;
				String playlistUri;
				// Both policies are read once per pass, so a policy change during the pass takes
				// effect on the next pass.
				boolean cacheAllowed = NetworkPolicy.isCacheAllowed();
				boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
				// Without a bound audio service the else branch runs only the pin and DOWNLOADED
				// checks, with no QUEUED, PLAYING or current track handling.
				if (activity.audioService != null) {
					// currentTrack is only ever used together with this flag, so when the service
					// is on another playlist no item is treated as the current track.
					boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = currentPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					// The loops check isCancelled before each item, so cancel(true) from onStop or
					// a reconnect ends the pass at the next item.
					int size = activity.playlist.size();
					//update cache state only if different
					for (int i = 0; i < size && !isCancelled(); i++) {
						// Null items are skipped, so a gap in the playlist cannot stop the pass.
						playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							playlistUri = playlistItem.uri;
							boolean currentTrack = playlistItem.isSameAs(currentItem);
							// Untracked uris skip the reconcile steps, but the current track still
							// gets its playing status in the block after this one.
							if (cache.isTracked(playlistUri)) {
								item = cache.getCacheItem(playlistUri);
								// A pinned item stays pinned only when caching is allowed and its
								// cached file is still on disk. In every other case it is
								// unpinned.
								if (item.pinned) {
									// Example: a pinned item whose file was deleted, or any pinned
									// item while caching is not allowed, is unpinned and adds 1 to
									// itemsChanged.
									if (!(cacheAllowed && activity.isCachedFileExists(item.path))) {
										//mark as not downloading
										cache.setSaved(playlistUri, false);
										++itemsChanged;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// An unpinned DOWNLOADED item is pinned again when caching
									// is allowed and its file exists. Otherwise its state drops back to
									// NONE. Either branch counts as one change.
									if (cacheAllowed && activity.isCachedFileExists(item.path)) {
										//just reset downloaded flag
										cache.setSaved(playlistUri, true);
									} else {
										//remove from cache and reset downloaded
										cache.setStatus(playlistUri, CacheItem.CacheState.NONE);
									}
									++itemsChanged;
								}
								// The state used below comes from the item fetched before the pin
								// and state updates above, so it is the value at the start of this
								// pass. When downloads are allowed, a QUEUED item starts downloading, but
								// only if it is downloadable and not a live stream. A PLAYING or
								// STREAMING mark on any item except the current track of this
								// playlist is reset to STOPPED.
								CacheItem.CacheState state = item.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() &&
											!playlistItem.source.isLiveStream()) {
										cache.downloadFile(playlistItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& !(currentPlaylist && currentTrack)) {
									//stop/cancel downloading it
									cache.setStatus(playlistUri, CacheItem.CacheState.STOPPED);
									++itemsChanged;
								}
							}
							// The current track of this playlist is written as STREAMING, PLAYING
							// or PAUSED on every pass and counted each time, so while it plays or
							// is paused every pass reports a change. A stopped current track gets
							// no write.
							if (currentPlaylist && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cache.setStatus(playlistUri, CacheItem.CacheState.STREAMING);
										++itemsChanged;
									} else {
										cache.setStatus(playlistUri, CacheItem.CacheState.PLAYING);
										++itemsChanged;
									}
								} else if (activity.audioService.isPaused()) {
									cache.setStatus(playlistUri, CacheItem.CacheState.PAUSED);
									++itemsChanged;
								}
							}
						}
					}
				} else {
					// Without the player there is no current track to protect, so only pins and
					// DOWNLOADED states are reconciled.
					int size = activity.playlist.size();
					//update cache state only if different
					for (int i = 0; i < size && !isCancelled(); i++) {
						playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							playlistUri = playlistItem.uri;
							if (cache.isTracked(playlistUri)) {
								item = cache.getCacheItem(playlistUri);
								if (item.pinned) {
									if (!(cacheAllowed && activity.isCachedFileExists(item.path))) {
										//mark as not downloading
										cache.setSaved(playlistUri, false);
										++itemsChanged;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAllowed && activity.isCachedFileExists(item.path)) {
										//just reset downloaded flag
										cache.setSaved(playlistUri, true);
									} else {
										//remove from cache and reset downloaded
										cache.setStatus(playlistUri, CacheItem.CacheState.NONE);
									}
									++itemsChanged;
								}
							}
						}
					}
				}
			}
			// The count is turned into a Boolean, which onPostExecute reads back.
			return itemsChanged > 0;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// A cancelled pass never touches the list, and a pass with no changes skips the
			// redraw.
			if (!isCancelled() && ((Boolean) result == true)) {
				//the audio cache has changed
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter =
							activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Builds the adapter on first use and afterwards only swaps its playlist, restores the saved
	 * scroll row, then runs any pending play request.
	 */
	private void refreshList()
	{
		// Without the list view nothing runs, including the pending play requests.
		if (playlistView == null) {
			return;
		}

		// The adapter is given this activity as its context and as both of its listeners, along
		// with the row layout.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(
					new TrackListAdapter(this, this, this,
							playlist, R.layout.audio_list_row_audio620589));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// The scroll row comes from preferences written by saveListPosition, so it is restored
		// after each playlist swap.
		restoreListPosition();

		// With no service yet, autoPlayTrack and refreshPending stay set for onServiceConnected to
		// run.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistChanged = true;

				Playlist currentPlaylist = audioService.getPlaylist();

				playlistChanged = !playlist.isSamePlaylist(currentPlaylist);

				// A pending play request fires only when the service is stopped, or is
				// paused on a different playlist. Otherwise it is dropped. autoPlayTrack is
				// cleared in both cases.
				if (audioService.isStopped() ||
						(audioService.isPaused() && playlistChanged)) {
					// Example: a stopped service plays the intent's track; a service playing or
					// paused on this same playlist keeps going and the request is dropped.
					playTrack(autoPlayTrack);
				}

				// Cleared whether or not the track played, so an intent's track is honoured at
				// most once.
				autoPlayTrack = -1;
			} else if (refreshPending) {
				boolean playlistChanged = true;

				Playlist currentPlaylist = audioService.getPlaylist();

				playlistChanged = !playlist.isSamePlaylist(currentPlaylist);

				// Same rule as above, but the track played is always index 0.
				if (audioService.isStopped() ||
						(audioService.isPaused() && playlistChanged)) {
					playTrack(0);
				}
			} else {
				// Nothing is pending, so refreshPending needs no clearing.
				return;
			}
			refreshPending = false;
		}
	}

	/**
	 * Asks the manager to write the current playlist to its JSON file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.lorrerel.fahd_arif2020.Audio620589.PlaylistManager.action.SAVE", null, this, Audio620589_PlaylistManager.class);
		intent.putExtra(
				"com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME",
				"Audio620589_playlist.json");
		// The playlist travels through the manager's static holder rather than the intent, so it
		// must be stored before the service starts.
		Audio620589_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio620589_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Sets up the controls and list, restores saved view state, then picks one of three ways to
	 * obtain the playlist depending on whether the manager is busy and whether the arrays are
	 * expandable.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Every receiver in this activity is registered with this local manager, so only
		// broadcasts sent in this process reach them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio620589_activity_title);

		//inflate the music controls stub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				//something's gone wrong; just hide the stub
				stub.setVisibility(View.GONE);
			}
		}

		// The button fields are filled here and looked up again lazily by updatePlayPauseButtons
		// if they are still null.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorButton != null) {
			indicatorButton.setOnClickListener(this);
		}

		indicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorButton != null) {
			indicatorButton.setOnClickListener(this);
		}

		// Many methods call playlistView.getAdapter() without a null check, so the layout must
		// contain R.id.recycler.
		playlistView = (RecyclerView)findViewById(R.id.recycler);

		//improve performance if the content changes but its layout does not
		playlistView.setHasFixedSize(true);

		// The layout manager is kept in a field because saveListPosition and restoreListPosition
		// use it for the scroll row.
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// appNameRes is resolved only once, since later calls find it already set.
		if (appNameRes == -1)
			appNameRes = AppInfo.getAppNameRes(this);

		// Becomes true when a metadata fetch was under way before recreation; it then forces a
		// zero max age when the playlist is loaded.
		boolean refreshTrackInfo = false;

		if (savedInstanceState != null) {
			//restore view state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the spelling "LastBad7Html" used in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				refreshTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title is shown again before any service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// These flags let a recreated activity show the refresh item and spinner again while
			// the manager is still working.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent activityIntent = getIntent();
		if (activityIntent != null) {
			// -1 means the launching intent asked for no track.
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}

		// A fresh activity never starts with a pending refresh; only autoPlayTrack can request
		// playback.
		refreshPending = false;

		// When the manager is idle, the playlist is either loaded and expanded in the background
		// or built directly. When it is busy, its reply will arrive through the receiver
		// registered in onStart.
		if (!Audio620589_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Audio620589_track_types,
							R.array.Audio620589_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: the max age is normally 86400000 ms, which is 24 × 60 × 60 × 1000, one
				// day. It is 0 while track info is showing or being fetched.
				loadPlaylist(
						(showingTrackInfo == false && refreshTrackInfo == false) ?
								86400000L :
								0L);
			} else {
				//set up the playlist
				Playlist.Builder builder = new Playlist.Builder(this);
				// id, expand mode and owner class name match the builder in expandPlaylist, so
				// both paths produce the same playlist identity.
				builder.id = "Audio620589/playlist_1068087_841869_620589";
				// The four arrays give each track its file, title, description and type.
				Playlist.Builder resourceBuilder = builder.withResources(this,
						R.array.Audio620589_track_files,
						R.array.Audio620589_track_titles,
						R.array.Audio620589_track_descriptions,
						R.array.Audio620589_track_types);
				// The modes come from the stored preferences first, so a rebuilt playlist keeps
				// the user's shuffle and repeat choice.
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				// A directly built playlist is shown at once; it is not saved, because the save
				// paths run only when playlistExpandable is true.
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// After recreation the flags already came from the bundle, so they are computed here
			// only on a fresh start.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio620589_track_types,
						R.array.Audio620589_track_files);
			}

			// Expansion is already running, so the spinner is requested now; it shows once the
			// menu exists.
			if (Audio620589_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is recorded only when a default display is available.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the colours from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * The share item is forced onto the toolbar as an action. The refresh item is kept only when
	 * the playlist is expandable, and a spinner requested earlier is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAsAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The menu item is kept in a field so showRefreshAction and hideRefreshAction can swap its
		// action view later.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			//start the progress indicator if it was waiting for the menu
			if (startProgressWhenReady)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class's three-argument variant finishes the menu and supplies the return value.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Replaces the refresh item's view with a progress layout; without the item the request is
	 * remembered until onCreateOptionsMenu runs.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the progress view if there is one, and also drops any request that was still waiting
	 * for the menu.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Handles the toolbar items; an item that is not handled here goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		int id = item.getItemId();

		switch (id) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.share:
			// Example: for a playing item titled "Song" whose uri is a url, the text is the
			// listening_to string for "Song", a space, then the uri.
			String sharedNowPlayingText = "";
			AudioItem shareItem;
			// The service's track is preferred; otherwise the playlist's current item is used; the
			// last fallback names the app.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					sharedNowPlayingText = getString(R.string.listening_to, title);
				}
				shareItem = audioService.getCurrentItem();
				if (shareItem != null && shareItem.isUrl()) {
					if (sharedNowPlayingText.length() > 0) {
						sharedNowPlayingText += " ";
					}
					sharedNowPlayingText += shareItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// getNowPlayingText builds the same kind of text from a playlist item that has not
				// been played.
				sharedNowPlayingText = getNowPlayingText(playlist.getCurrentItem());
			}
			if (sharedNowPlayingText.length() == 0) {
				sharedNowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
			}

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, sharedNowPlayingText);
			startActivity(sendIntent);

			handled = true;
			break;

		case R.id.shuffle_mode_off:
			// The shuffle items leave handled false, so the base class also receives the selection
			// after the mode changes.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		// Repeat choices count as handled only when a playlist exists; otherwise the base class
		// gets the item.
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
				handled = true;
			}
		}
			break;

		case R.id.repeat_mode_off: {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
				handled = true;
			}
		}
			break;

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
				handled = true;
			}
		}
			break;

		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
			break;

		case R.id.refresh: {
			// The scroll row is saved before the playlist is rebuilt, so refreshList can restore
			// it when the expanded playlist arrives.
			saveListPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
		}
			break;
		default:
			handled = false;
			break;
		}

		// Unhandled items fall through to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu subMenu = shuffleModeMenu.getSubMenu();
			if (subMenu != null) {
				MenuItem item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null) {
				// Any repeat mode other than ALL_TRACKS and ONE_TRACK checks the Off entry.
				int itemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				default:
					itemId = R.id.repeat_mode_off;
					break;
				}

				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the control bar buttons. Only play, pause and stop need the service; prev and next
	 * fall back to moving the local index when the service is not on this playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}

		final int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				//make sure the service always knows the current playlist
				audioService.setPlaylist(playlist);
				// Play always hands the service this playlist first, then starts the service's
				// play action at the playlist's current index, or 0 without a playlist.
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.lorrerel.fahd_arif2020.extra.TRACK_INDEX", index);
				intent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is on this playlist, it moves to the previous track itself;
			// otherwise only the local index moves and the list redraws, with nothing played.
			if (isCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					// A manual advance moves the local index of a playlist the service is not
					// playing.
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The indicator toggles between sequential and shuffle and shows a toast naming the
			// new mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
			// OFF.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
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
	public void onPause()
	{
		super.onPause();
		// The scroll row and the playlist index are written every time the screen leaves the
		// foreground.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The modes live under one fixed preferences name, so any code that opens the same name sees
	 * the same shuffle and repeat choice.
	 */
	private SharedPreferences getModePreferences()
	{
		SharedPreferences prefs = getSharedPreferences("com.lorrerel.fahd_arif2020.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	private Playlist.ShuffleMode loadShuffleModePref()
	{
		String modeString;
		SharedPreferences prefs = getModePreferences();
		if (prefs == null) {
			return null;
		}

		// A missing value defaults to SEQUENTIAL; a stored name that is not a ShuffleMode makes
		// valueOf throw.
		modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
		return Playlist.ShuffleMode.valueOf(modeString);
	}

	private Playlist.RepeatMode loadRepeatModePref()
	{
		String modeString;
		SharedPreferences prefs = getModePreferences();
		if (prefs == null) {
			return null;
		}

		modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
		return Playlist.RepeatMode.valueOf(modeString);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The stored value, with its default, is returned whenever the preferences object exists;
		// the playlist and service fallbacks run only when it is null.
		Playlist.ShuffleMode modePref = loadShuffleModePref();
		if (modePref != null) {
			return modePref;
		}

		if (playlist != null) {
			return playlist.shuffleMode;
		}

		if (audioService != null) {
			return audioService.getShuffleMode();
		}

		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode modePref = loadRepeatModePref();
		if (modePref != null) {
			return modePref;
		}

		if (playlist != null) {
			return playlist.repeatMode;
		}

		if (audioService != null) {
			return audioService.getRepeatMode();
		}

		return Playlist.RepeatMode.OFF;
	}

	private void saveListPosition()
	{
		if (layoutManager == null)
			return;
		// -1 means no row is fully visible, and it is stored as row 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null) {
			return;
		}
		// The playback state and current index are saved alongside the row, but
		// restoreListPosition reads back only the row.
		prefsEditor.putInt("listIndex", listIndex);
		if (playlist != null) {
			prefsEditor.putString("playerState", playlist.playbackState.name());
			prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		// commit writes synchronously, so the row is on disk before the activity is stopped.
		prefsEditor.commit();
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}

		// With no saved row the list scrolls to the top.
		int listIndex = prefs.getInt("listIndex", 0);

		if (layoutManager != null)
			layoutManager.scrollToPosition(listIndex);
	}

	/**
	 * On return to the screen an expandable playlist is refreshed from the manager's last status.
	 * EXPANDED starts another expansion, and SAVED reloads the file with a one-day max age,
	 * TimeUnit.DAYS.toMillis(1) = 86400000 ms.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus expandState = Audio620589_PlaylistManager.getStatus(this);
			if (expandState == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (expandState == PlaylistStatus.SAVED) {
				//load the playlist just saved
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type preference is read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		//bind to the audio service if not already bound
		if (!audioServiceBound && !bindRequested) {
			// bindRequested is set before bindService so that a second onStart before the
			// connection arrives does not bind again.
			bindRequested = true;
			Intent serviceIntent = new Intent("com.lorrerel.fahd_arif2020.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type ride along on the bind intent.
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache bind is guarded only by cacheServiceBound, which becomes true in
		// onServiceConnected.
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

		// The receivers are registered in onStart and removed in onStop, so broadcasts sent while
		// the activity is stopped are not seen; updatePlayerUi at the end of onStart catches up
		// with the current state.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorrerel.fahd_arif2020.broadcast.STATE_CHANGED");
			filter.addAction("com.lorrerel.fahd_arif2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorrerel.fahd_arif2020.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorrerel.fahd_arif2020.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorrerel.fahd_arif2020.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorrerel.fahd_arif2020.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorrerel.fahd_arif2020.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorrerel.fahd_arif2020.Audio620589.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorrerel.fahd_arif2020.Audio620589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorrerel.fahd_arif2020.Audio620589.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorrerel.fahd_arif2020.Audio620589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorrerel.fahd_arif2020.Audio620589.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
		if (cacheServiceReceiver == null) {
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
			// Cache broadcasts are registered here as well; list redraws after cache changes come
			// from CacheSyncTask.
			localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}

		// Brings the controls up to date on start, before any broadcast arrives.
		updatePlayerUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio620589_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The pass is cancelled before unbinding, so it stops touching the cache service.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also covers a bind that was requested but has not connected yet.
		if (audioServiceBound || bindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		// The cached title view and seek bar are dropped, so the next use looks them up again.
		trackTitleView = null;
		seekBar = null;

		// Stopping hides the spinner and drops any spinner request still waiting for the menu.
		hideRefreshAction();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is saved only while a fetch is under way; onCreate uses its presence to
		// know a fetch was in flight.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the info dialog is
		// showing; otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View oldView = trackInfoView.findViewById(R.id.scrollview);
			if (oldView != null) {
				trackInfoScrollY = oldView.getScrollY();
				//retain scroll position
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

	/**
	 * Dialog 2 shows the track info and dialog 3 is the progress shown while metadata is fetched.
	 * The framework caches each created dialog until removeDialog discards it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(
					R.layout.audio_track_info,
					null);
			// The view is kept so updateTrackInfoText and onSaveInstanceState can reach the
			// dialog's fields.
			trackInfoView = view;
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Both OK and cancel clear the flag, which makes updateTrackInfoText
							// stop writing to the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();

		case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			// this will make the progress bar appear infinite
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					//cancelling the dialog cancels getting the metadata
					if (metadataTask != null) {
						// The task is cancelled and the progress dialog removed, so the next
						// showDialog(3) builds a fresh dialog and starts a new fetch.
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Pushes the track info fields into the views of dialog 2. Case 2 of onPrepareDialog and the
	 * track info callback classes call it.
	 */
	void updateTrackInfoText()
	{
		// The fields are pushed only while dialog 2 is showing and its view exists.
		if (showingTrackInfo == false || trackInfoView == null) {
			return;
		}

		View textView;

		textView = trackInfoView.findViewById(R.id.title_text);
		if (textView != null) {
			TextView setTextView = (TextView)textView;
			// An empty title shows the track_has_no_title text instead of a blank line.
			if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
				setTextView.setText(getString(R.string.track_has_no_title));
			} else {
				setTextView.setText(trackInfoTitle);
			}
		}

		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		View artistLine = trackInfoView.findViewById(R.id.artist_line);
		TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
		// The artist, album, year, stream and description sections follow one rule: a null or
		// empty value hides that section's heading, line and text.
		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(trackInfoArtist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}

		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		View albumLine = trackInfoView.findViewById(R.id.album_line);
		TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			if (albumHeading != null)
				albumHeading.setVisibility(View.VISIBLE);
			if (albumLine != null)
				albumLine.setVisibility(View.VISIBLE);
			if (albumText != null) {
				albumText.setText(trackInfoAlbum);
				albumText.setVisibility(View.VISIBLE);
			}
		} else {
			if (albumHeading != null)
				albumHeading.setVisibility(View.GONE);
			if (albumLine != null)
				albumLine.setVisibility(View.GONE);
			if (albumText != null)
				albumText.setVisibility(View.GONE);
		}

		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		View yearLine = trackInfoView.findViewById(R.id.year_line);
		TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear != null && trackInfoYear.length() > 0) {
			if (yearHeading != null)
				yearHeading.setVisibility(View.VISIBLE);
			if (yearLine != null)
				yearLine.setVisibility(View.VISIBLE);
			if (yearText != null) {
				yearText.setText(trackInfoYear);
				yearText.setVisibility(View.VISIBLE);
			}
		} else {
			if (yearHeading != null)
				yearHeading.setVisibility(View.GONE);
			if (yearLine != null)
				yearLine.setVisibility(View.GONE);
			if (yearText != null)
				yearText.setVisibility(View.GONE);
		}

		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			if (shoutcastHeading != null)
				shoutcastHeading.setVisibility(View.VISIBLE);
			if (shoutcastLine != null)
				shoutcastLine.setVisibility(View.VISIBLE);
			if (shoutcastText != null) {
				shoutcastText.setText(trackInfoShoutcast);
				shoutcastText.setVisibility(View.VISIBLE);
			}
		} else {
			if (shoutcastHeading != null)
				shoutcastHeading.setVisibility(View.GONE);
			if (shoutcastLine != null)
				shoutcastLine.setVisibility(View.GONE);
			if (shoutcastText != null)
				shoutcastText.setVisibility(View.GONE);
		}

		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			if (descriptionHeading != null)
				descriptionHeading.setVisibility(View.VISIBLE);
			if (descriptionLine != null)
				descriptionLine.setVisibility(View.VISIBLE);
			if (descriptionText != null) {
				descriptionText.setText(trackInfoDescription);
				descriptionText.setVisibility(View.VISIBLE);

				//restore the scroll position
				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// The scroll is posted so it runs after the new text has been laid out;
					// scrolling at once could be clamped to the old content height.
					scrollView.post(new Runnable()
					{
						@Override
						public void run()
						{
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		} else {
			if (descriptionHeading != null)
				descriptionHeading.setVisibility(View.GONE);
			if (descriptionLine != null)
				descriptionLine.setVisibility(View.GONE);
			if (descriptionText != null)
				descriptionText.setVisibility(View.GONE);
		}
	}

	/**
	 * Preparing dialog 3 starts the metadata fetch for pendingTrackInfoItem. Each path ends in a
	 * handler post that removes the progress dialog and shows dialog 2 or an error.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			updateTrackInfoText();
			break;

		case 3:
			if (pendingTrackInfoItem == null) {
				//no selected item; close the progress dialog and show the error message
				if (handler != null) {
					// With nothing to fetch, the progress dialog is removed on the next message,
					// after showDialog returns, and the error message shows.
					handler.post(new Audio620589TrackInfoErrorRunnable(this));
				}
				return;
			}

			// The field is copied to a local, because the callbacks below clear the field while
			// they still need the item.
			AudioItem item = pendingTrackInfoItem;

			// Live streams skip file metadata. Stream info is fetched only when isNewHtml reports
			// the uri as differing from lastBadHtml. Otherwise the dialog opens at once with
			// MediaInfo.empty(), meaning no listener figures.
			if (item.source.isLiveStream()) {
				// Example: a stream uri equal to lastBadHtml opens dialog 2 at once with
				// MediaInfo.empty(), so its stream section stays blank.
				if (isNewHtml(item.uri)) {
					pendingTrackInfoItem = item;

					// The stream callback receives this activity and the item, and the task is
					// kept in metadataTask so cancelling dialog 3 can stop it.
					StreamInfoTask streamTask = new StreamInfoTask(new Audio620589StreamInfoCallback(this, item));
					metadataTask = streamTask;
					streamTask.execute(new String[]{item.uri});
				} else {
					showTrackInfo(item, MediaInfo.empty());
				}
				return;
			}

			pendingTrackInfoItem = item;

			// The UI changes are posted to the handler, so they run on the main thread whichever
			// thread calls onResult.
			ResultCallback listener = new ResultCallback()
			{
				@Override
				public void onResult(final TrackMetadata metadata)
				{
					metadataTask = null;
					pendingTrackInfoItem = null;
					if (handler != null) {
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
								// updateTrackInfo blanks artist, album and year first, and the
								// metadata then overwrites them. Example: metadata with an empty
								// title keeps the item's title but still sets the artist.
								updateTrackInfo(item, MediaInfo.empty());
								if (metadata != null) {
									if (metadata.title != null && metadata.title.length() > 0) {
										trackInfoTitle = metadata.title;
									}
									trackInfoArtist = metadata.artist;
									trackInfoAlbum = metadata.album;
									trackInfoYear = metadata.year;
								}
								// A new info dialog always opens scrolled to the top.
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				}
			};

			if (item.isAsset()) {
				//it's a bundled file, read its metadata
				AssetMetadataTask assetTask = new AssetMetadataTask(listener);
				// Kept in metadataTask, so cancelling the progress dialog also cancels the asset
				// read.
				metadataTask = assetTask;
				try {
					String uri = item.uri;
					// Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; a null
					// or empty folder uses the uri alone.
					String folder = playlist != null ? playlist.folder : null;
					if (folder != null && !"".equals(folder)) {
						uri = folder + "/" + uri;
					}

					// AssetManager.openFd throws an IOException when the asset is missing or
					// stored compressed, and the catch below handles that.
					AssetFileDescriptor fd = getAssets().openFd(uri);
					assetTask.execute(new AssetFileDescriptor[]{fd});
				} catch (IOException e) {
					e.printStackTrace();
					metadataTask = null;
					pendingTrackInfoItem = null;
					if (handler != null) {
						// The failure clears the pending request and posts
						// Audio620589TrackInfoRunnable for the item.
						handler.post(new Audio620589TrackInfoRunnable(this, item));
					}
				}
			} else {
				//read the metadata from the url
				UrlMetadataTask urlTask = new UrlMetadataTask(listener);
				// Any other item is read by uri through the url task, with the same listener.
				metadataTask = urlTask;
				urlTask.execute(new String[]{item.uri});
			}
			break;
		}
	}

	/**
	 * The menu item id carries the track index, set by onCreateContextMenuItem, and the group id
	 * selects the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// An id of -1 carries no track index, so the base class handles the item.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int itemGroupId = item.getGroupId();

		AudioItem audioItem;

		switch (itemGroupId) {
		// Opening dialog 3 triggers onPrepareDialog, which starts the fetch for the stored item.
		case CONTEXT_MENU_GROUP_SHOW_METADATA:
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;

		case CONTEXT_MENU_GROUP_SET_AS_RINGTONE:
			if (ringtoneAllowed) {
				// Writing system settings is checked first; saveToTypeWithPermission then checks
				// storage permission before the sound is set.
				if (canWriteSettings()) {
					saveToTypeWithPermission(CONTEXT_MENU_GROUP_SET_AS_RINGTONE, itemId);
				} else {
					requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_AS_RINGTONE, itemId);
				}
			}
			break;

		case CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					saveToTypeWithPermission(CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION, itemId);
				} else {
					requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION, itemId);
				}
			}
			break;

		case CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					saveToTypeWithPermission(CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND, itemId);
				} else {
					requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND, itemId);
				}
			}
			break;

		case CONTEXT_MENU_GROUP_SHARE:
			if (shareAllowed) {
				Intent sendIntent = null;
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String nowPlayingText = getNowPlayingText(audioItem);
						// The share text comes from getNowPlayingText for the chosen row, not from
						// what is playing.
						String sharedText = nowPlayingText.length() == 0 ?
								getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes)) :
								nowPlayingText;
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;

		// Builds a play request for this track and hands it to the cache service as the autoplay
		// intent for the download, so playback can start once the file is fetched.
		case CONTEXT_MENU_TOP_LEVEL_GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() &&
						!audioItem.source.isLiveStream()) {
					//start playing after download
					int playIntentCode = RequestCodes.next();
					// The intent carries the track index, playlist id, manager action prefix, and
					// the title when it is not empty.
					Playlist newPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.lorrerel.fahd_arif2020.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.lorrerel.fahd_arif2020.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", 0);
					if (newPlaylist != null) {
						playIntent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYLIST_ID", newPlaylist.id);
					}
					playIntent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYLIST_MANAGER_PREFIX", Audio620589_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.lorrerel.fahd_arif2020.extra.TITLE", title);
					}

					// A second pending intent that reloads the saved playlist file travels inside
					// the play intent.
					Intent loadIntent =
							Audio620589_PlaylistManager.createLoadIntent(this, "Audio620589_playlist.json");
					playIntent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					// Each pending intent takes its own code from RequestCodes.next(). With flags
					// 0 and an equal intent under the same code, getService would return the
					// earlier PendingIntent with its old extras.
					PendingIntent pendingIntent = PendingIntent.getService(this, playIntentCode, playIntent, 0);
					if (pendingIntent != null) {
						// A bound cache service is called directly; otherwise the same request is
						// sent as a DOWNLOAD action that starts the service.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						} else {
							Intent intent = new Intent("com.lorrerel.fahd_arif2020.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.lorrerel.fahd_arif2020.extra.AUTOPLAY", true);
							intent.putExtra("com.lorrerel.fahd_arif2020.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case CONTEXT_MENU_TOP_LEVEL_GROUP_DOWNLOAD:
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() &&
						!audioItem.source.isLiveStream()) {
					// Downloads skip live streams and items that are not downloadable; an unbound
					// cache service is reached through a started DOWNLOAD intent.
					if (audioCacheService == null) {
						Intent intent = new Intent("com.lorrerel.fahd_arif2020.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.lorrerel.fahd_arif2020.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCacheService.downloadFile(audioItem.uri);
					}
				}
			}
			break;

		case CONTEXT_MENU_TOP_LEVEL_GROUP_UNDOWNLOAD:
			// Cancelling a download needs the bound cache service; without it nothing happens.
			if (playlist != null && audioCacheService != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		// Both play entries go through playTrack, which pushes this playlist to the service.
		case CONTEXT_MENU_TOP_LEVEL_GROUP_PLAY:
		case CONTEXT_MENU_TOP_LEVEL_GROUP_PLAY_NOW:
			playTrack(itemId);

			getEventName();
			getActivityTitleForAnalytics();
			break;

		case CONTEXT_MENU_TOP_LEVEL_GROUP_PAUSE:
			// Pause and stop apply only when the service is on this playlist and the index is
			// playable.
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isPlayable(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case CONTEXT_MENU_TOP_LEVEL_GROUP_STOP:
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isPlayable(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case CONTEXT_MENU_TOP_LEVEL_GROUP_RESET:
			if (audioService != null && playlist != null) {
				boolean refresh = false;
				// On the service's own playlist the player seeks to 0 and the cache progress is
				// reset; on any other playlist only the stored progress is reset.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isPlayable(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
					}
					refresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
					refresh = true;
				}
				// The list redraws only when something was reset, so the row progress display
				// follows.
				if (refresh) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case CONTEXT_MENU_TOP_LEVEL_GROUP_DELETE:
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// Deletion is sent as a DELETE intent when the cache service is not bound.
					if (audioCacheService == null) {
						Intent intent = new Intent("com.lorrerel.fahd_arif2020.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI", audioItem.uri);
						startService(intent);
					} else {
						audioCacheService.deleteCache(audioItem.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Every group handled above consumes the selection, even when its checks did nothing.
		return true;
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the per-track context menu; every entry uses the track index as its item id, so
	 * onContextItemSelected can find the track again.
	 */
	@Override
	public void onCreateContextMenuItem(ContextMenu menu, int index)
	{
		// Invalid indexes get an empty menu with no header.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// Track info is offered only when the row has an item, and the header then shows its
			// title.
			menu.add(CONTEXT_MENU_GROUP_SHOW_METADATA, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs telephony as well as the flag.
		if (ringtoneAllowed && hasPhone()) {
			menu.add(CONTEXT_MENU_GROUP_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed)
			menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Checks in order: storage mounted, playlist present, item found, not a live stream, and
	 * telephony for a ringtone. It then asks SetRingtoneService to apply the item with the
	 * playlist folder and type.
	 */
	private void setAsRingtone(int index, int ringtoneType)
	{
		if (!isStorageMounted()) {
			// getTypeLabel throws for any other type; every caller passes one of the three
			// RingtoneManager constants it knows.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.getItem(index);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.source.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Notification and alarm sounds can still be set on a device without telephony.
		if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.lorrerel.fahd_arif2020.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.lorrerel.fahd_arif2020.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.lorrerel.fahd_arif2020.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private boolean canWriteSettings()
	{
		// Before Android M, write settings access is granted at install, so no check is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Remembers the request, then asks the user to open the system write settings screen;
	 * onActivityResult resumes when that screen returns request code 50.
	 */
	private void requestWriteSettingsPermission(int requestType, int index)
	{
		pendingRequestCode = requestType;
		pendingRequestIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri makes the settings screen open on this app's own
							// entry.
							intent.setData(Uri.parse("package:com.lorrerel.fahd_arif2020"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Any answer other than OK drops the pending request.
							pendingRequestCode = -1;
							pendingRequestIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestIndex = -1;
					}
				});
	}

	/**
	 * Sets the sound at once if storage permission is held. Otherwise it asks for the permission
	 * and returns with the pending request kept, to be finished in onRequestPermissionsResult.
	 */
	private void saveToTypeWithPermission(int requestType, int index)
	{
		pendingRequestCode = requestType;
		pendingRequestIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog appears only when Android reports the user refused before;
			// otherwise the system prompt is shown directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestCode is read when the user taps OK, and it is
									// the group id that onRequestPermissionsResult switches on.
									ActivityCompat.requestPermissions(Audio620589.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRequestIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingRequestIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
			// Waiting for the permission answer, the pending fields are left set.
			return;
		}

		// Groups other than the three sound types do nothing here.
		switch (requestType) {
		case CONTEXT_MENU_GROUP_SET_AS_RINGTONE:
			setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;

		case CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION:
			setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND:
			setAsRingtone(index, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}

		// The request has been carried out, so nothing stays pending.
		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the context menu groups, so each maps straight to its sound
		// type.
		switch (requestCode) {
		// If request is cancelled, the result arrays are empty.
		case CONTEXT_MENU_GROUP_SET_AS_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Every result, granted or not, clears the pending request.
		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		//returning from the write settings screen
		if (requestCode == 50) {
			// Only a grant resumes the saved request, which may still stop to ask for storage
			// permission.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
					saveToTypeWithPermission(pendingRequestCode, pendingRequestIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhone()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no
		// telephony.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted()
	{
		String externalStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(externalStorageState);
	}

	private String getTypeLabel(int ringtoneType)
	{
		// Java allows the default case first; the three types below return their own labels.
		switch (ringtoneType) {
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);

		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
	}

	/**
	 * Formats an item as the listening_to string. Example: title "Song", artist "A", year "1999"
	 * and no album give "Song (A, 1999)".
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String chosenTitle = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null) && artist.length() > 0;
				boolean hasAlbum = (album != null) && album.length() > 0;
				boolean hasYear = (year != null) && year.length() > 0;

				// Parentheses appear only when at least one of artist, album and year is set, and
				// they are joined with ", ".
				if (hasArtist || hasAlbum || hasYear) {
					chosenTitle = title + " (";
					if (hasArtist) {
						chosenTitle += artist;
						if (hasAlbum) {
							chosenTitle += ", " + album;
						}
						if (hasYear) {
							chosenTitle += ", " + year;
						}
					} else if (hasAlbum) {
						chosenTitle += album;
						if (hasYear) {
							chosenTitle += ", " + year;
						}
					} else if (hasYear) {
						chosenTitle += year;
					}
					chosenTitle += ")";
				} else {
					chosenTitle = title;
				}

				// For a url item the uri follows the title after one space.
				if (item.isUrl()) {
					if (chosenTitle.length() > 0) {
						chosenTitle += " ";
					}

					chosenTitle += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				// With no title the uri alone is used; a null item leaves an empty title.
				chosenTitle = item.uri;
			}
		}

		// The result is always passed through the listening_to string, even when chosenTitle is
		// empty.
		return getString(R.string.listening_to, chosenTitle);
	}

	private void setTotalTimeText(final String totalTimeText)
	{
		// The view is looked up once and kept, because onStop does not clear the time views.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	private void setCurrentTimeText(String currentTimeText)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	private void setTrackTitle(String trackTitle)
	{
		// statusText is stored even when the title view is missing, so it is still saved and
		// compared later.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only when the service plays this playlist, so another playlist's playback
		// leaves the play button visible.
		boolean playing = (isPlaying && isCurrentPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
		}
	}

	private void updatePlayerUi()
	{
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// Without a service on this playlist the controls reset to an idle "no track" display.
		if (audioService == null || !isCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopBlinking();

			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasTrack()) {
			// The seek bar range is the track duration, in the same units as the position values.
			seekBar.setMax(audioService.getDuration());
			// The service's title replaces only a missing or "no track" title, so an error message
			// or stream title already shown stays.
			if (trackTitleView == null ||
					statusText == null ||
					statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
		}

		if (audioService.hasTrack()) {
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int duration = audioService.getDuration();
			if (duration != -1) {
				setTotalTimeText(TimeFormatter.format(duration));
			} else {
				setTotalTimeText("0:00");
			}

			// Each call while playing posts another progressUpdater run one second later.
			if (audioService.isPlaying()) {
				//start the progress timer
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		// A new listener is installed on every call, replacing the previous one.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// fromUser filters out the setProgress calls made by the code, so only drags seek.
				// The service seeks only when it is still on this playlist, but the time text
				// follows the drag either way.
				if (fromUser && audioService != null) {
					if (Audio620589.this.isCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		// The buttons are set last, once the service state has been read.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Returns false while the cache service is unbound, and CacheSyncTask then treats pinned files
	 * as missing.
	 */
	private boolean isCachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * The audio service must be present and playing the same playlist as this activity, as decided
	 * by isSamePlaylist.
	 */
	private boolean isCurrentPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	//hands the given playlist to the audio service, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a playlist there is nothing to hand over.
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.checkState();
			// This compares against the playlist field, which callers have already set to
			// newPlaylist; when they are equivalent the new playlist keeps its own index.
			if (!servicePlaylist.isEquivalent(playlist)) {
				// A service that is on a different playlist keeps it and is not handed the new
				// one.
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				//find the current track in the new playlist
				int index = servicePlaylist.getCurrentIndex();
				// The service's index is kept when it still points at the playing item. Otherwise
				// the item is searched for in the new playlist, first as an item, then by uri.
				// Example: a track at index 3 that moved to index 5 gives indexOf 5.
				if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index),
						audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						index = newPlaylist.indexOf(item);
						if (index == -1) {
							//try by uri
							index = newPlaylist.indexOfUri(item.uri);
						}
					} else {
						index = -1;
					}
				}
				// An index that was not found (-1) leaves the new playlist's current index
				// unchanged.
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The playback state is copied so the new playlist reports the same state as the
			// player.
			newPlaylist.playbackState = audioService.getState();
		}
		// With no service playlist the new one is handed over as it is.
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	private void showToast(String message)
	{
		if (message == null || message.length() <= 0) {
			return;
		}

		// The toast is created once with empty text and reused afterwards.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Colours the control bar. -1 derives the main colour from the toolbar theme; any other value
	 * is used as given. The shuffle and repeat indicators get a derived secondary tint for their
	 * off state.
	 */
	private void applyThemeColors(int newAccentColor)
	{
		if (newAccentColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				newAccentColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, toolbarTheme));
				// When the theme attribute is missing and -1 was passed, normalColor keeps its
				// earlier value.
				normalColor = newAccentColor;
			}
		} else {
			normalColor = newAccentColor;
		}
		// The tint starts equal to normalColor and changes only when a toolbar theme is found.
		tintColor = normalColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.resolveTheme(this, toolbarTheme), normalColor);
		}

		// The play and pause buttons, title, times, prev and next use the main colour.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		// The two indicators start in their off tint; updateShuffleIndicator and
		// updateRepeatIndicator recolour them when a mode is on.
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		//after a delay, load the ad
		super.onDelayedAdLoad();

		AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int rawColor, int accentColor)
	{
		// -1 means no toolbar colour, so the control bar background is left as it is.
		if (rawColor != -1) {
			toolbarColor = rawColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// The accent colour is applied even when no raw colour came with it.
		applyThemeColors(accentColor);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set here on a configuration change and reset to false by the next onPause.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		// A fetch still running is cancelled so its callback does not post to a destroyed
		// activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrackInfoItem = null;

		// Clearing the reference stops this activity's code from using the service after
		// destruction.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Applies the mode to both the local playlist and the service's playlist, updates the
	 * indicator, stores the mode so getShuffleMode returns it, and shows the toast if one is
	 * given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Turning shuffle on reshuffles the local order at once and redraws the list; turning
			// it off only changes the mode field.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		Playlist audioServicePlaylist = (audioService != null) ?
				audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			// The service's playlist is reshuffled only when hasSameTracks reports it differs from
			// the local one, or when there is no local playlist.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ||
					!audioServicePlaylist.hasSameTracks(playlist))) {
				audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// The stored value is what getShuffleMode reads first from then on.
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service takes the mode through its own setter, the local playlist through its field, and
	 * the stored preference makes getRepeatMode return it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator == null) {
			return;
		}

		switch (mode) {
		// Shuffle on only recolours the indicator and keeps whatever drawable it shows.
		case SHUFFLE:
			indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
			break;

		case SEQUENTIAL:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			break;

		default:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator == null) {
			return;
		}

		switch (mode) {
		case ALL_TRACKS:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
			indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
			break;

		case OFF:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			break;

		// Repeat-one switches to its own icon in the main colour; ALL_TRACKS uses the plain repeat
		// icon in the main colour and OFF uses it in the tint.
		case ONE_TRACK:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
			break;

		default:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards;
	 * the result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.lorrerel.fahd_arif2020.Audio620589.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio620589_PlaylistManager.class);
		// The seed playlist carries the same id, expand mode and owner as the one built in
		// onCreate, so the expanded result counts as the same playlist.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio620589/playlist_1068087_841869_620589";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The seed goes into the manager's static holder before startService, so the manager can
		// read it when it starts.
		Audio620589_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio620589_track_files);
		intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio620589_track_titles);
		intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio620589_track_descriptions);
		intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio620589_track_types);
		intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME",
				"Audio620589_playlist.json");
		// Saving after expansion is why the PLAYLIST_EXPANDED handler does not call savePlaylist.
		intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner shows until the manager reports it has expanded the playlist or failed to.
		showRefreshAction();
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Moves to the track, hands this playlist to the service and starts the service's play action
	 * for that index.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			// The index changes before the adapter lookup, so an index with no adapter item still
			// moves the current track without playing.
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
		if (audioItem == null)
			return;

		// Without a service only the index changes.
		if (audioService != null) {
			//make sure the service always knows the current playlist
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lorrerel.fahd_arif2020.extra.TRACK_INDEX", index);
			startService(intent);

			// The title view is dropped so the next setTrackTitle looks it up again.
			trackTitleView = null;

			// If the service is not bound, the play intent itself is used to bind; otherwise the
			// controls are refreshed at once.
			if (!audioServiceBound) {
				bindRequested = true;

				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * MediaInfo.empty() is matched by reference. A non-empty text yields the title, two line
	 * separators, then the text. Artist, album and year are always blanked, and the description
	 * always comes from the item.
	 */
	private void updateTrackInfo(AudioItem item, MediaInfo trackData)
	{
		// MediaInfo.empty() is matched by reference, so another empty-looking object still takes
		// the stream branch.
		if (trackData != null && trackData != MediaInfo.empty()) {
			String eol = System.getProperty("line.separator");
			String text = trackData.getSongTitle();
			// Example: title "Radio" with song text "Now" gives "Radio", two line separators, then
			// "Now"; empty song text leaves just "Radio".
			trackInfoTitle = (text.length() > 0) ? (item.title + eol + eol + text) : item.title;

			// A nonzero stream status picks the online label; the listener counts and bitrate
			// follow, one per line.
			int resId = (trackData.streamStatus != 0) ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline;
			trackInfoShoutcast =
					getString(resId) + eol +
							getString(R.string.metadata_current_listeners,
									trackData.currentListeners,
									trackData.uniqueListeners) + eol +
							getString(R.string.metadata_peak_listeners,
									trackData.peakListeners) + eol +
							getString(R.string.metadata_max_listeners,
									trackData.maxListeners) + eol +
							getString(R.string.metadata_bitrate,
									trackData.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked here; the metadata listener fills them
		// afterwards when it has them.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending request at once, then on the main thread swaps the progress dialog for
	 * dialog 2 filled from the item and trackData.
	 */
	void showTrackInfo(final AudioItem item, final MediaInfo trackData)
	{
		metadataTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed before dialog 2 opens, so the two never show
					// together.
					removeDialog(3);

					updateTrackInfo(item, trackData);

					// A new info dialog always starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the pending track info request.
	 */
	void resetTrackInfo()
	{
		metadataTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * A fresh info dialog starts at the top.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}
}
