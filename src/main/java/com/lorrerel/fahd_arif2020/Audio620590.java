/*
 * Shows a fixed set of audio tracks as a list and controls their playback. It builds a Playlist
 * directly from resources, or gets one loaded or expanded by Audio620590_PlaylistManager, and
 * controls playback by binding to AudioService and sending it intents. AudioCacheService is bound
 * separately, and CacheSyncTask brings the list's cache marks in line with the cache policy and
 * the player. Results come back as local broadcasts: player state to AudioServiceReceiver, and
 * playlist load and expand results to PlaylistManagerReceiver, which swaps currentPlaylist and
 * hands it to the service. onStart binds and registers everything and onStop undoes each step,
 * while set-as actions and track info park their state in fields across permission screens and the
 * dialogs.
 */
package com.lorrerel.fahd_arif2020;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrerel.fahd_arif2020.AudioService.PlaybackState;
import com.lorrerel.fahd_arif2020.CacheItem.CacheState;
import com.lorrerel.fahd_arif2020.Playlist.AdvanceReason;
import com.lorrerel.fahd_arif2020.Playlist.ExpandMode;
import com.lorrerel.fahd_arif2020.Playlist.RepeatMode;
import com.lorrerel.fahd_arif2020.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the music-control buttons and the TrackListAdapter's
 * row-click and context-menu listener, so row taps arrive in onItemClick and menu building in
 * onCreateContextMenuItem, each with a row index into currentPlaylist.
 */
public class Audio620590 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {


    private static boolean enabled = true;

    /**
     * One ParentChecker is shared by every instance of this activity; isParentReachable asks it
     * about the "material" key.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the vibrant swatch color from onToolbarSwatchReady, which also paints the
     * music-controls bar with it; it stays at the int default of zero until a swatch other than -1
     * arrives.
     */
    private int toolbarColor;


    /**
     * -1 until onCreate reads the app name resource.
     */
    int appNameRes = -1;


    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with instance state, and several handlers compare it with the no_track string
     * before they overwrite or clear the title.
     */
    private String statusText;

    /**
     * Filled by serviceConnection and cleared only in onDestroy, so it can still hold a reference
     * after onStop unbinds; every use is guarded by a null check or by isPlayingPlaylist.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is created and registered with localBroadcast in onStart, then unregistered
     * and set back to null in onStop; the null checks in onStart keep a receiver from being
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Set in onCreate, before onStart can run, because every receiver is registered through it and
     * so hears only broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * True from the cache connection's callback until onStop or a disconnect; onStart binds the
     * cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * Set back to null when the cache service disconnects.
     */
    private PendingConnection cacheLoader;
    /**
     * At most one sync runs at a time: a new cache connection cancels the previous task before
     * starting another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of dialog 2, inflated in onCreateDialog; updateTrackInfoText fills its views and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog's scroll view. It is saved only while the dialog is
     * showing, restored as 0 when absent, and reset to 0 by showTrackInfo so a new track opens at
     * the top.
     */
    int trackInfoScrollY;

    /**
     * Text for the sections of dialog 2. showTrackInfo fills them, updateTrackInfoText hides any
     * section whose string is null or empty, and all six go through instance state so a recreated
     * dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. Group 6 of the context menu parks it before
     * showDialog(3), and onPrepareDialog reads it to start the fetch. showTrackInfo,
     * resetTrackInfo, a cancelled progress dialog and onDestroy clear it. A non-null value
     * restored in onCreate marks a fetch that was still running.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running fetch. It is cancelled with interruption when the progress dialog is cancelled
     * and in onDestroy, and set to null when the result is shown.
     */
    InfoLoaderTask metadataTask;

    /**
     * A live-stream uri checked by isNewHtml: a stream whose uri equals it gets the info dialog at
     * once with empty metadata and no StreamInfoTask. Being volatile, a write on one thread is
     * seen by the next read on another; it is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the track resources must go through the
     * playlist manager. Then onCreate loads a saved file, onStop saves one, and onRestart re-syncs
     * with the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both currentPlaylist and the service are available;
     * onServiceConnected and refreshPlaylistView consume it and set it back to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, or null when the menu lacks it or has not been built.
     * startRefreshAnimation swaps its action view for a progress layout, and stopRefreshAnimation
     * removes it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested while refreshItem was still null;
     * onCreateOptionsMenu starts it once the item exists. It is kept in instance state, so a
     * recreated screen shows the spinner again.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it follows playlistExpandable
     * and is kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; its OK button and its cancel listener set it false, and
     * onCreate passes a maximum age of 0 to loadPlaylist when it was restored as true.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. When the service already holds a matching playlist,
     * onServiceConnected replaces this field with the service's own object, so the list and the
     * player share one instance and one current index.
     */
    private Playlist currentPlaylist;

    /**
     * A set-as request parked across permission dialogs and the write-settings screen. The code is
     * 1 for ringtone, 2 for notification or 3 for alarm, the index is a row in currentPlaylist,
     * and -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reusable toast for mode changes, created on first use by showToast, so repeated taps
     * update a single toast.
     */
    private Toast toast = null;

    /**
     * These views are looked up lazily on first use. onStop clears trackTitleView and seekBar so
     * they are found again, and updatePlaybackUi looks seekBar up on every call.
     */
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Tints for the controls: activeColor for play, pause, prev, next and the title and time text,
     * inactiveColor for the shuffle and repeat indicators when their mode is off. applyTheme
     * replaces them when a toolbar theme or a swatch color is available.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds when either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the context-menu entries and the handling of their selections;
     * showShareAction gates the share action in the options menu.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;



    /**
     * Visibility for the next blink tick: false makes the next tick hide the current time, true
     * makes it show the time.
     */
    private boolean blinkOn = false;

    /**
     * Created with the looper of the thread that builds the activity, so runnables posted from
     * task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate when a display is available.
     */
    private int lastRotation = -1;
    /**
     * Row to play on launch, from the "AutoPlayTrack" extra, or -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first has both a playlist and a service consumes
     * it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack= -1;

    /**
     * Binding callback for AudioService. It takes the service from the binder's serviceRef and
     * refreshes the controls, then reconciles the playlists before any pending auto-play. That
     * order matters because playTrack hands currentPlaylist to the service and must see the
     * adopted instance.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder serviceBinder )
        {
            // The binder is cast to ServiceBinder; the null checks below cover a null result from
            // serviceRef.get().
            audioService = ( AudioService ) ( ( ServiceBinder ) serviceBinder ).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // If the service is paused on our playlist, get the time blinking.
            if ( audioService != null && isPlayingPlaylist() )
            {
                // A service paused on this playlist gets the blinking time, so the paused state
                // shows as soon as the screen reconnects.
                if ( audioService.getState() == PlaybackState.Paused )
                {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            // There are three cases. If the service holds a non-empty playlist equal to ours, its
            // object is adopted and given to the adapter. If it holds none or an empty one, ours
            // is handed over. If it holds a different non-empty playlist, nothing is handed over
            // and its playback goes on untouched.
            if ( currentPlaylist != null && audioService != null )
            {
                // If the service is already playing a playlist, use its playlist if it matches
                Playlist playlist = audioService.getPlaylist();

                if ( playlist != null && playlist.size() != 0 )
                {
                    if ( currentPlaylist.isSamePlaylist( playlist ) )
                    {
                        currentPlaylist = playlist;

                        // startIndex and auto-start are cleared on every connection, so the
                        // service does not resume from an old position on its own.
                        audioService.startIndex = 0;
                        audioService.setAutoStart( false );

                        TrackListAdapter tla = ( TrackListAdapter ) recyclerView.getAdapter();

                        if ( tla != null )
                            tla.setPlaylist( playlist );
                    }
                }
                else
                {
                    // startIndex and auto-start are cleared here too, so the newly handed-over
                    // playlist does not begin playing by itself.
                    audioService.setPlaylist( currentPlaylist );
                    audioService.startIndex = 0;
                    audioService.setAutoStart( false );
                }

                // autoPlayTrack wins over pendingAutoPlay; both requests are cleared once playback
                // is asked for, so a later reconnection does not start the track again.
                if ( autoPlayTrack >= 0 )
                {
                    playTrack( autoPlayTrack );

                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if ( pendingAutoPlay )
                {
                    playTrack( 0 );
                    pendingAutoPlay = false;
                }
            }

            // The shuffle and repeat icons are redrawn once the connection exists.
            setShuffleIcon( getShuffleMode() );
            setRepeatIcon( getRepeatMode() );
        }


        @Override
        public final void onServiceDisconnected( ComponentName className ) { serviceBound = false; }
    };


    /**
     * Binding callback for AudioCacheService. On connect it makes "audio_cache.dat" the active
     * cache and passes this activity's "Audio620590_cache.dat" to mergeAndDeleteCache, then starts
     * a fresh CacheSyncTask so the list's cache marks match.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder serviceBinder )
        {
            audioCacheService = ( AudioCacheService ) ( ( ServiceBinder ) serviceBinder ).serviceRef.get();
            cacheBound = true;
            audioCacheService.setActiveCache( "audio_cache.dat" );
            audioCacheService.mergeAndDeleteCache( "Audio620590_cache.dat" );

            // Cancelling first keeps two sync passes from writing statuses at once.
            if ( cacheSyncTask != null )
                cacheSyncTask.cancel( true );

            cacheSyncTask = new CacheSyncTask();
            // The task reaches every playlist and service field through this reference, so it must
            // be set before execute.
            cacheSyncTask.activity = Audio620590.this;
            cacheSyncTask.execute();
        }


        @Override
        public final void onServiceDisconnected( ComponentName className )
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };


    /**
     * Blink for the paused state: each tick flips timeCurrent between visible and invisible. It
     * starts when playback pauses on this playlist and stops through stopBlink, which leaves the
     * time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
    {
        @Override
        public final void run()
        {
            if ( timeCurrent != null )
            {
                // Starting from blinkOn false, the first tick hides the time and sets blinkOn, the
                // next shows it again, and so on.
                timeCurrent.setVisibility( blinkOn ? View.VISIBLE : View.INVISIBLE );

                blinkOn = !blinkOn;
            }
        }
    } );



    /**
     * Handles updating the SeekBar to display where we're at in the playback.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // The chain sustains itself: each run posts itself again one second later only while
            // the service is playing, so a pause or stop ends it at the next tick.
            // updatePlaybackUi starts a chain when it finds playback running.
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int currentPosition = audioService.getPosition();

                    // A position of -1 means none is known, and the time then reads "0:00".
                    if ( currentPosition != -1 )
                    {
                        seekBar.setProgress( currentPosition );

                        setCurrentTime( TimeFormatter.format( currentPosition ) );
                    }
                    else
                    {
                        seekBar.setProgress( currentPosition );

                        setCurrentTime( "0:00" );
                    }

                    if ( audioService.isPlaying() )
                        // Repeat every second.
                        seekBar.postDelayed( progressUpdater, 1000L );
                }
            }
        }
    };



    /**
     * Background pass that matches each playlist track's cache record to the network policy, to
     * whether its cached file exists and, when the player is bound, to the player's state. It
     * returns true when it changed any record, and onPostExecute then redraws the list. A
     * cancelled task stops at the next track and redraws nothing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        Audio620590 activity;

        @Override
        protected final Boolean doInBackground( Void... params )
        {
            boolean changed = false;

            if ( activity.currentPlaylist != null && activity.audioCacheService != null )
            {
                // Both policy values are read once, so every track in one pass is judged by the
                // same settings.
                boolean wifiOnly = NetworkPolicy.isCacheAllowed();
                boolean autoDownload = NetworkPolicy.isDownloadAllowed();

                // With the player bound, stale playing marks are also cleared and the current
                // track is stamped with the live state; without it, only pinned and downloaded
                // records are checked.
                if ( activity.audioService != null )
                {
                    // When another playlist is playing, no track here counts as current.
                    // AudioItem.empty() is used so that isSameAs can run without a null check.
                    boolean isPlayingPlaylist = activity.currentPlaylist.isSamePlaylist( activity.audioService.getPlaylist() );

                    // If we are playing one of our own playlists, get the current track, if any. If not, then nothing
                    // is the current track.
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Example: if the service is playing track 2 of this playlist, item 2 gets
                    // isCurrentItem true; if it is playing another playlist, no item does.
                    int trackCount = activity.currentPlaylist.size();

                    for ( int index = 0; index < trackCount; index++ )
                    {
                        if ( isCancelled() )
                            break;

                        AudioItem item = activity.currentPlaylist.getItem( index );

                        if ( item != null )
                        {
                            String uid = item.uri;
                            boolean isCurrentItem = item.isSameAs( currentItem );

                            // If item is known to cache...
                            if ( activity.audioCacheService.isTracked( uid ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem( uid );

                                // If item is pinned...
                                if ( cacheItem.pinned )
                                {
                                    // A pinned item keeps its pin only while isCacheAllowed holds
                                    // and its cached file exists; otherwise setSaved(uid, false)
                                    // drops the pin and the pass reports a change.
                                    if ( ! ( wifiOnly && activity.isCachedFilePresent( cacheItem.path ) ) )
                                    {
                                        // reset it
                                        activity.audioCacheService.setSaved( uid, false );

                                        changed = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheState.DOWNLOADED )
                                {
                                    // A downloaded item without a pin is marked saved when the
                                    // cache is allowed and the file exists, or reset to NONE
                                    // otherwise; both outcomes count as a change.
                                    if ( wifiOnly && activity.isCachedFilePresent( cacheItem.path ) )
                                        // keep the offline indicator
                                        activity.audioCacheService.setSaved( uid, true );
                                    else
                                        // reset it
                                        activity.audioCacheService.setStatus( uid, CacheState.NONE );
                                    changed = true;
                                }

                                CacheState cacheState = cacheItem.state;

                                // If the item is on the queue...
                                if ( autoDownload && cacheState == CacheState.QUEUED )
                                {
                                    if ( item.isDownloadable() && !item.source.isLiveStream() )
                                    {
                                        // Allow it to go again.
                                        activity.audioCacheService.downloadFile( item.uri );
                                    }
                                }
                                else if ( ( cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING ) && ( ! isPlayingPlaylist || ! isCurrentItem ) )
                                {
                                    activity.audioCacheService.setStatus( uid, CacheState.STOPPED );
                                    changed = true;
                                }
                            }

                            // While the player runs, the current track gets STREAMING or PLAYING,
                            // and while it is paused, PAUSED. In any other player state, continue
                            // skips it, so no change is reported for it.
                            if ( isPlayingPlaylist && isCurrentItem )
                            {
                                // Mark the currently playing item with the player's state.
                                if ( activity.audioService.isPlaying() )
                                    activity.audioCacheService.setStatus( uid, activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING );
                                else if ( activity.audioService.isPaused() )
                                    activity.audioCacheService.setStatus( uid, CacheState.PAUSED );
                                else
                                    continue;

                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // The same per-track walk without the player, reconciling only pinned and
                    // downloaded records.
                    int trackCount = activity.currentPlaylist.size();

                    for ( int index = 0; index < trackCount; index++ )
                    {
                        if ( isCancelled() )
                            break;

                        AudioItem item = activity.currentPlaylist.getItem( index );

                        if ( item != null )
                        {
                            String uid = item.uri;

                            // If item is known to cache.
                            if ( activity.audioCacheService.isTracked( uid ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem( uid );

                                // If item is pinned...
                                if ( cacheItem.pinned )
                                {
                                    // Same rule as in the bound branch: a pinned item is skipped
                                    // unchanged when the cache is allowed and its file is present.
                                    if ( wifiOnly && activity.isCachedFilePresent( cacheItem.path ) )
                                        continue;

                                    // reset it
                                    activity.audioCacheService.setSaved( uid, false );

                                    changed = true;
                                }
                                else if ( cacheItem.state == CacheState.DOWNLOADED )
                                {
                                    if ( wifiOnly && activity.isCachedFilePresent( cacheItem.path ) )
                                        // keep the offline indicator
                                        activity.audioCacheService.setSaved( uid, true );
                                    else
                                        // reset it
                                        activity.audioCacheService.setStatus( uid, CacheState.NONE );

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if ( activity.currentPlaylist != null )
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }


        /**
         * Because onCancelled does nothing, a cancelled pass never touches the list.
         */
        @Override
        protected final void onCancelled() { }


        @Override
        protected final void onPostExecute( Boolean changed )
        {
            // The list is redrawn only after a pass that finished and changed something.
            if ( ! isCancelled() && changed )
                if ( activity.recyclerView != null )
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
        }
    }



    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {

        }
    }



    /**
     * Turns AudioService broadcasts into control updates. Every broadcast is ignored while no
     * service is bound or the service holds a different playlist, so these controls follow only
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( ! isPlayingPlaylist() )
                return;

            // The state arrives as an enum name; valueOf throws if the extra is missing or names
            // no PlaybackState.
            if ( "com.lorrerel.fahd_arif2020.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateName = intent.getStringExtra( "com.lorrerel.fahd_arif2020.extra.STATE" );
                intent.getIntExtra( "com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", 0 );

                PlaybackState state = PlaybackState.valueOf( stateName );

                switch ( state )
                {
                    // Preparing shows the service's now-playing text and the pause button, stops
                    // any blink and rewinds the progress display to zero.
                    case Preparing:
                        if ( audioService != null )
                            setTrackTitle( audioService.getNowPlayingText() );

                        updatePlayButtons( true );

                        stopBlink();

                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }

                        setCurrentTime( "0:00" );

                        break;

                    // Stopped resets the progress, shows the play button and clears the title
                    // unless it is the no_track string. Example: a title of "Song A" becomes
                    // empty, while the no_track string or a null statusText stays as is.
                    case Stopped:
                        resetProgressUi();

                        updatePlayButtons( false );

                        stopBlink();

                        if ( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) )
                            setTrackTitle( "" );

                        break;

                    // Playing runs the full refresh, which also sets the seek bar's range and
                    // starts progressUpdater.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayButtons( true );

                        stopBlink();

                        break;

                    // Paused shows the play button and starts the blink; the time stops moving
                    // because progressUpdater reposts itself only while playing.
                    case Paused:
                        updatePlayButtons( false );

                        if ( blinkTimer != null )
                            blinkTimer.start();

                        break;
                }

                // The list is redrawn after each state change so row marks follow the player; a
                // missing adapter is skipped.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if ( "com.lorrerel.fahd_arif2020.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // The position defaults to 0 when the extra is absent, and is shown both on the
                // bar and as formatted time.
                if ( seekBar != null )
                {
                    int position = intent.getIntExtra( "com.lorrerel.fahd_arif2020.extra.SEEK_POSITION", 0 );

                    seekBar.setProgress( position );

                    setCurrentTime( TimeFormatter.format( position ) );
                }
            }
            else if ( "com.lorrerel.fahd_arif2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String nowPlayingStr = intent.getStringExtra( "com.lorrerel.fahd_arif2020.extra.NOW_PLAYING_TEXT" );

                // Null or empty text becomes the no_track string. Non-empty text is replaced by an
                // empty title when the service is stopped and a real title is showing, matching
                // the Stopped handling above.
                if ( nowPlayingStr == null || nowPlayingStr.length() == 0 )
                    nowPlayingStr = getString( R.string.no_track );
                else if ( audioService != null )
                    if ( audioService.getState() == PlaybackState.Stopped && statusText != null && ! statusText.equals( getString( R.string.no_track ) ) )
                        nowPlayingStr = "";

                setTrackTitle( nowPlayingStr );
            }
            else if ( "com.lorrerel.fahd_arif2020.broadcast.TRACK_CHANGED".equals( action ) )
            {
                ;
            }
            else if ( "com.lorrerel.fahd_arif2020.broadcast.ERROR".equals( action ) )
            {
                // A null error message leaves the title unchanged.
                String errorMessage = intent.getStringExtra( "com.lorrerel.fahd_arif2020.extra.ERROR_MESSAGE" );

                if ( errorMessage != null )
                    setTrackTitle( errorMessage );
            }
        }
    }



    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.lorrerel.fahd_arif2020.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "com.lorrerel.fahd_arif2020.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }



    /**
     * Receives results from the playlist manager. A loaded or expanded playlist replaces
     * currentPlaylist and goes to the service, a missing saved playlist starts an expansion, and
     * an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Computed before currentPlaylist is replaced, so it compares the service's
                // playlist with the old one. It is also true when the bound service holds no
                // playlist, and false when no service is bound.
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( currentPlaylist ));
                // The current modes are read before the swap and written into the new playlist,
                // replacing whatever modes it carried.
                RepeatMode repeatMode = getRepeatMode();

                ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio620590_PlaylistManager.getCurrentPlaylist();

                if ( playlist != null )
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // showSavedPlaylist keeps the service's current track selected in the new
                    // playlist and passes the playlist to the service, unless the service holds a
                    // different playlist.
                    showSavedPlaylist( currentPlaylist );

                    refreshPlaylistView();

                    setShuffleIcon( getShuffleMode() );
                    setRepeatIcon( getRepeatMode() );

                    // The loaded playlist is written back through the manager, so the file carries
                    // the current modes.
                    savePlaylistFile();

                    // When the service was already on this playlist, it switches to the new object
                    // and is told to start from index 0.
                    if ( isPlayingPlaylist )
                    {
                        audioService.setPlaylist( currentPlaylist );
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // A service paused on this playlist gets the blinking time again, as in
                    // onServiceConnected.
                    if ( audioService != null && isPlayingPlaylist() )
                    {
                        if ( audioService.getState() == PlaybackState.Paused )
                        {
                            // If paused, start the clock blinkin'.
                            if ( blinkTimer != null )
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ( "com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // With no saved playlist loaded, the tracks are expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ( "com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // The same hand-over as for PLAYLIST_LOADED, except that no save is started here,
                // because expandPlaylist asks the manager to save after expanding. The spinner
                // stops even when no playlist came back.
                boolean isPlayingPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( currentPlaylist ) );
                RepeatMode repeatMode = getRepeatMode();

                ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio620590_PlaylistManager.getCurrentPlaylist();

                if ( playlist != null )
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    showSavedPlaylist( currentPlaylist );

                    refreshPlaylistView();

                    setShuffleIcon( getShuffleMode() );
                    setRepeatIcon( getRepeatMode() );

                    if ( isPlayingPlaylist )
                    {
                        audioService.setPlaylist( currentPlaylist );
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ( "com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if ( "com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // The status is an enum name. Only ERROR_EXPANDING is acted on, by stopping the
                // spinner that expandPlaylist started.
                String status = intent.getStringExtra( "com.lorrerel.fahd_arif2020.PlaylistManager.extra.STATUS" );

                if ( status != null )
                {
                    PlaylistStatus result = PlaylistStatus.valueOf( status );

                    switch ( result )
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();

                            break;
                    }
                }
            }
        }
    }



    @Override
    public final void onItemClick( int index )
    {
        // A negative index is ignored; any other index plays that row.
        if ( index < 0 )
            return;

        playTrack( index );

        getEventName();
        getActivityTitleForAnalytics();
    }



    /**
     * Builds the row menu. Each entry's item id is the row index and its group id names the
     * action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected
     * decodes them, and nothing is added for an index the playlist rejects.
     */
    @Override
    public final void onCreateContextMenuItem( ContextMenu menu, int index )
    {
        if ( currentPlaylist != null )
            if ( currentPlaylist.isValidIndex( index ) )
            {
                AudioItem item = currentPlaylist.getItem( index );

                // Track info is offered only when the row's item exists; without it, the header
                // falls back to the generic menu title.
                if ( item != null )
                {
                    menu.setHeaderTitle( item.title );

                    // Track info
                    menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
                }
                else
                    menu.setHeaderTitle( R.string.audio_context_menu_title );

                // The ringtone entry depends on hasPhone as well as on its show flag.
                if ( showRingtoneMenu && hasPhone() )
                    menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );

                if ( showNotificationMenu )
                    menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );

                if ( showAlarmMenu )
                    menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );

                if ( showShareMenu )
                    menu.add( 4, index, 0, R.string.audio_context_menu_share );
            }
    }



    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio620590_activity_title );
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
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray( R.array.activity_000_classes );
    }



    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }



    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared ParentChecker under the "material" key.
        return themeChecker.isReachable( this, "material" );
    }



    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }



    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Request 50 is the write-settings screen opened by requestWriteSettings. If the
        // permission is now held and an action is parked, the action goes on to the
        // storage-permission step; if not, the parked action is dropped. The superclass sees every
        // result.
        switch ( requestCode )
        {
            // Returning from the write settings screen
            case 50:
                if ( canWriteSettings() )
                {
                    if ( pendingRequestCode != -1 && pendingItemIndex != -1 )
                        setAsWithStorage( pendingRequestCode, pendingItemIndex );
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }

                break;
        }

        super.onActivityResult( requestCode, resultCode, data );
    }



    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }



    @Override
    public void onClick( View view )
    {
        // Handles the music-control buttons by view id; a null view is ignored.
        if ( view != null )
        {
            int itemId = view.getId();


            if ( itemId == R.id.play )
            {
                if ( audioService != null )
                {
                    // Play hands currentPlaylist to the service, even if it was playing another
                    // playlist, and asks it to start at the playlist's current index, or at 0
                    // without a playlist.
                    audioService.setPlaylist( currentPlaylist );
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent( audioService.getPlayAction(), null,
                            this, audioService.getClass() );

                    playIntent.putExtra( "com.lorrerel.fahd_arif2020.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0 );
                    playIntent.putExtra( "com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", 0 );

                    startService( playIntent );

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( itemId == R.id.pause )
            {
                if ( audioService != null )
                {
                    // Pause and stop are sent as service intents built from the service's own
                    // action strings, so they act on whatever the service is playing.
                    Intent pauseIntent = new Intent( audioService.getPauseAction(), null,
                            this, audioService.getClass() );

                    startService( pauseIntent );
                }
            }
            else if ( itemId == R.id.stop )
            {
                if ( audioService != null )
                {
                    Intent stopIntent = new Intent( audioService.getStopAction(), null,
                            this, audioService.getClass() );

                    startService( stopIntent );
                }
            }
            else if ( itemId == R.id.prev )
            {
                // When the service plays this playlist, previous goes to the service. Otherwise
                // only the playlist's selection moves back and the list is redrawn, with no
                // playback; without a playlist the user gets a toast.
                if ( isPlayingPlaylist() )
                {
                    Intent previousIntent = new Intent( audioService.getPrevAction(), null,
                            this, audioService.getClass() );

                    startService( previousIntent );
                }
                else if ( currentPlaylist != null )
                {
                    currentPlaylist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
            else if ( itemId == R.id.next )
            {
                // Next works like previous; the local advance is marked MANUAL.
                if ( isPlayingPlaylist() )
                {
                    Intent nextIntent = new Intent( audioService.getNextAction(), null,
                            this, audioService.getClass() );

                    startService( nextIntent );
                }
                else if ( currentPlaylist != null )
                {
                    currentPlaylist.advance( AdvanceReason.MANUAL );

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
            else if ( itemId == R.id.indicator_shuffle )
            {
                // Shuffle toggles: SEQUENTIAL turns it on, and any other mode turns it off.
                ShuffleMode shuffleMode = getShuffleMode();

                if ( shuffleMode == ShuffleMode.SEQUENTIAL )
                    setShuffleMode( ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                else
                    setShuffleMode( ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
            else if ( itemId == R.id.indicator_repeat )
            {
                RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch ( repeatMode )
                {
                    case OFF:
                        // cycle to repeat one
                        setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        // cycle to repeat all
                        setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        // cycle to repeat none
                        setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;
                }
            }
        }
    }



    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int itemId = item.getItemId();

        // The item id carries the track index in currentPlaylist, and the group selects the
        // action. Groups 1, 2, 3, 4 and 6 match those added in onCreateContextMenuItem. An item
        // id of -1 goes straight to the superclass.
        if ( itemId != -1 )
        {
            int group = item.getGroupId();

            switch ( group )
            {
                // Set as ringtone
                case 1:
                    // Set-as entries need WRITE_SETTINGS on API 23 and later. When it is held, the
                    // request goes on to the storage-permission check. When it is not,
                    // requestWriteSettings parks the request and asks the user, and
                    // onActivityResult resumes it. A hidden entry's selection is consumed without
                    // action.
                    if ( showRingtoneMenu )
                        if ( canWriteSettings() )
                            setAsWithStorage( 1, itemId );
                        else
                            requestWriteSettings( 1, itemId );

                    break;

                // Set as notification sound
                case 2:
                    if ( showNotificationMenu )
                        if ( canWriteSettings() )
                            setAsWithStorage( 2, itemId );
                        else
                            requestWriteSettings( 2, itemId );

                    break;

                // Set as alarm sound
                case 3:
                    if ( showAlarmMenu )
                        if ( canWriteSettings() )
                            setAsWithStorage( 3, itemId );
                        else
                            requestWriteSettings( 3, itemId );

                    break;

                // Share
                case 4:
                    if ( showShareMenu )
                    {
                        // Share sends describeTrack's text in a plain-text ACTION_SEND intent,
                        // falling back to listening to the app name; a missing item or playlist
                        // shows a toast and sends nothing.
                        Intent sendIntent = null;

                        if ( currentPlaylist != null )
                        {
                            AudioItem ai = currentPlaylist.getItem( itemId );

                            if ( ai != null )
                            {
                                sendIntent = new Intent( Intent.ACTION_SEND );

                                String text = describeTrack( ai );

                                if ( text.length() == 0 )
                                    text = getString( R.string.listening_to, AppInfo.getAppName( this, appNameRes ) );

                                sendIntent.setType( "text/plain" );
                                sendIntent.putExtra( Intent.EXTRA_TEXT, text );
                            }
                            else
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                        else
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

                        if ( sendIntent != null )
                            startActivity( sendIntent );
                    }

                    break;

                // Track info
                case 6:
                    if ( currentPlaylist != null )
                    {
                        AudioItem audioItem = currentPlaylist.getItem( itemId );

                        if ( audioItem != null )
                        {
                            // The item is parked and the progress dialog opened; onPrepareDialog
                            // for dialog 3 then starts the fetch for it.
                            pendingTrackInfoItem = audioItem;

                            showDialog( 3 );
                        }
                    }

                    break;

                // Download and play
                case 11:
                    // Download and play builds a PLAY PendingIntent for this row and hands it to
                    // the cache service to fire after the download. Besides the index it carries
                    // the playlist id, the manager's action prefix, the title when non-empty, and
                    // a second PendingIntent made from the manager's load intent for the saved
                    // playlist file.
                    if ( currentPlaylist != null )
                    {
                        AudioItem audioItem = currentPlaylist.getItem( itemId );

                        if ( audioItem != null )
                            if ( audioItem.isDownloadable() )
                                if ( !audioItem.source.isLiveStream() )
                                {
                                    // Each PendingIntent gets its own request code from
                                    // RequestCodes.next(), so PendingIntents for different rows do
                                    // not replace each other.
                                    int requestCode = RequestCodes.next();

                                    Playlist playlist = currentPlaylist;
                                    String title = audioItem.title;

                                    Intent playIntent = new Intent( "com.lorrerel.fahd_arif2020.audio.action.PLAY", null, this, AudioService.class );

                                    playIntent.putExtra( "com.lorrerel.fahd_arif2020.extra.TRACK_INDEX", itemId );
                                    playIntent.putExtra( "com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", 0 );

                                    if ( playlist != null )
                                        playIntent.putExtra( "com.lorrerel.fahd_arif2020.extra.PLAYLIST_ID", playlist.id );

                                    playIntent.putExtra( "com.lorrerel.fahd_arif2020.extra.PLAYLIST_MANAGER_PREFIX", Audio620590_PlaylistManager.getActionPrefix() );

                                    if ( title != null && ! title.isEmpty() )
                                        playIntent.putExtra( "com.lorrerel.fahd_arif2020.extra.TITLE", title );

                                    Intent loadIntent = Audio620590_PlaylistManager.createLoadIntent( this, "Audio620590_playlist.json" );

                                    playIntent.putExtra( "com.lorrerel.fahd_arif2020.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );

                                    PendingIntent playPendingIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );

                                    if ( playPendingIntent != null )
                                    {
                                        // A bound cache service is called directly. Otherwise the
                                        // same request goes to AudioCacheService as a DOWNLOAD
                                        // intent, with the auto-play flag and the PendingIntent as
                                        // extras.
                                        if ( audioCacheService != null )
                                        {
                                            // Playback starts once the item has downloaded.
                                            audioCacheService.download( audioItem.uri, false, true, playPendingIntent );
                                        }
                                        else
                                        {
                                            Intent downloadIntent = new Intent( "com.lorrerel.fahd_arif2020.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class );
                                            downloadIntent.putExtra( "com.lorrerel.fahd_arif2020.extra.FROM_URI", audioItem.uri );
                                            downloadIntent.putExtra( "com.lorrerel.fahd_arif2020.extra.AUTOPLAY", true );
                                            downloadIntent.putExtra( "com.lorrerel.fahd_arif2020.extra.AUTOPLAY_INTENT", playPendingIntent );

                                            startService( downloadIntent );
                                        }

                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    }
                                    else
                                        Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                                }
                    }

                    break;

                // Download
                case 12:
                    if ( currentPlaylist != null )
                    {
                        AudioItem audioItem = currentPlaylist.getItem( itemId );

                        if ( audioItem != null )
                            if ( audioItem.isDownloadable() )
                                if ( !audioItem.source.isLiveStream() )
                                {
                                    // Download only, skipped for items that are not downloadable
                                    // and for live streams. The break inside this block leaves the
                                    // switch after the direct call, so the fallback intent is sent
                                    // only when the cache service is not bound.
                                    if ( audioCacheService != null )
                                    {
                                        audioCacheService.downloadFile( audioItem.uri );
                                        break;
                                    }

                                    Intent downloadIntent = new Intent( "com.lorrerel.fahd_arif2020.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class );
                                    downloadIntent.putExtra( "com.lorrerel.fahd_arif2020.extra.FROM_URI", audioItem.uri );
                                    downloadIntent.putExtra( "com.lorrerel.fahd_arif2020.extra.AUTOPLAY", false );

                                    startService( downloadIntent );
                                }
                    }

                    break;

                // Cancel download
                case 13:
                    // Cancelling needs the bound cache service; without it the selection is
                    // consumed without action.
                    if ( currentPlaylist != null && audioCacheService != null )
                    {
                        AudioItem audioItem = currentPlaylist.getItem( itemId );

                        if ( audioItem != null )
                            audioCacheService.cancelDownload( audioItem.uri );
                    }

                    break;

                // Play
                case 14:
                case 15:
                    // Both play groups play the row through playTrack.
                    playTrack( itemId );

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                // Pause
                case 16:
                    // Pause and stop act only when the service holds this playlist and the row is
                    // playable; otherwise the selection is still reported as handled.
                    if ( audioService != null && currentPlaylist != null )
                        if ( currentPlaylist.isSamePlaylist( audioService.getPlaylist() ) && currentPlaylist.isPlayable( itemId ) )
                        {
                            // Clearing startIndex and auto-start first keeps the service from
                            // resuming at an old offset on its next start.
                            audioService.startIndex = 0;
                            audioService.setAutoStart( false );

                            Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );

                            startService( pauseIntent );
                            break;
                        }

                    break;

                // Stop
                case 17:
                    if ( audioService != null && currentPlaylist != null )
                        if ( currentPlaylist.isSamePlaylist( audioService.getPlaylist() ) && currentPlaylist.isPlayable( itemId ) )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart( false );

                            Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );

                            startService( stopIntent );
                            break;
                        }

                    break;

                // Rewind to the start
                case 18:
                    if ( audioService != null && currentPlaylist != null )
                    {
                        boolean refresh = false;

                        // When the service holds this playlist and the row is playable, rewind
                        // seeks the player to 0. In either case the row's saved cache progress is
                        // reset to 0 when the cache service is bound. The list is redrawn only
                        // when something was reset.
                        if ( currentPlaylist.isSamePlaylist( audioService.getPlaylist() ) && currentPlaylist.isPlayable( itemId ) )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart( false );

                            audioService.seekTo( 0 );

                            if ( audioCacheService != null )
                            {
                                audioCacheService.setProgress( currentPlaylist.getItemUri( itemId ), 0 );
                            }

                            refresh = true;
                        }
                        else if ( audioCacheService != null )
                        {
                            audioCacheService.setProgress( currentPlaylist.getItemUri( itemId ), 0 );

                            refresh = true;
                        }

                        if ( refresh )
                        {
                            RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();

                            if ( recyclerViewAdapter != null )
                                recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }

                    break;

                // Delete cached file
                case 19:
                    if ( currentPlaylist != null )
                    {
                        AudioItem audioItem = currentPlaylist.getItem( itemId );

                        // Deletion goes to the bound cache service, or as a DELETE intent when it
                        // is not bound.
                        if ( audioItem != null )
                            if ( audioCacheService != null )
                                audioCacheService.deleteCache( audioItem.uri );
                            else
                            {
                                Intent deleteIntent = new Intent( "com.lorrerel.fahd_arif2020.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );

                                deleteIntent.putExtra( "com.lorrerel.fahd_arif2020.extra.FROM_URI", audioItem.uri );

                                startService( deleteIntent );
                            }
                    }

                    break;

                // Groups not listed here go to the superclass, just like an item id of -1.
                default:
                    return super.onContextItemSelected( item );
            }

            return true;
        }

        return super.onContextItemSelected( item );
    }



    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // Sets up the controls and the list and restores dialog and menu state. It then either
        // builds the playlist at once or leaves it to the playlist manager, whose result arrives
        // later through PlaylistManagerReceiver.
        super.onCreate( savedInstanceState );

        this.localBroadcast = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio620590_activity_title );

        // The music controls live in a stub, which must be inflated before their buttons can be
        // found below.
        ViewStub stub = ( ViewStub ) findViewById( R.id.music_controls );

        if ( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            // NO_ID lets the inflated root keep the id from its own layout.
            stub.setInflatedId( View.NO_ID );

            View inflatedContent = stub.inflate();

            if ( inflatedContent == null )
                stub.setVisibility( View.GONE );
        }

        // The buttons may already be cached, so each lookup runs only while the field is still
        // null.
        if ( playButton == null )
            playButton = ( ImageButton ) findViewById( R.id.play );

        if ( playButton != null )
            playButton.setOnClickListener( this );

        if ( pauseButton == null )
            pauseButton = ( ImageButton ) findViewById( R.id.pause );

        if ( pauseButton != null )
            pauseButton.setOnClickListener( this );

        ImageButton imageButton = ( ImageButton ) findViewById( R.id.prev );

        if ( imageButton != null )
            imageButton.setOnClickListener( this );

        imageButton = ( ImageButton ) findViewById( R.id.next );

        if ( imageButton != null )
            imageButton.setOnClickListener( this );

        imageButton = ( ImageButton ) findViewById( R.id.indicator_shuffle );

        if ( imageButton != null )
            imageButton.setOnClickListener( this );

        imageButton = ( ImageButton ) findViewById( R.id.indicator_repeat );

        if ( imageButton != null )
            imageButton.setOnClickListener( this );

        recyclerView = ( RecyclerView ) findViewById( R.id.recycler );

        // The RecyclerView's own size does not depend on its contents, so item changes need no
        // relayout of the view itself.
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // The app name resource is looked up once; the share texts pass it to AppInfo.getAppName.
        if ( appNameRes == -1 )
            appNameRes = AppInfo.getAppNameRes( this );

        boolean hasState = false;

        // Restores dialog text, flags and the title. A parked track-info item counts as saved
        // state and changes the playlist age passed below.
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );

            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

            pendingTrackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );

            if ( pendingTrackInfoItem != null )
                hasState = true;

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );

            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );

            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );

            if ( statusText != null )
                setTrackTitle( statusText );

            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        Intent intent = getIntent();

        if ( intent != null )
        {
            // A launching intent may name a row to play once the playlist and the service are both
            // ready.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );

            intent.getBooleanExtra( "fromNotification", false );
        }

        // pendingAutoPlay starts false, so only an explicit AutoPlayTrack starts playback on
        // launch.
        pendingAutoPlay = false;

        if ( ! Audio620590_PlaylistManager.isLoading( this ) )
        {
            // When the manager is not already loading, an expandable playlist is loaded from its
            // saved file, with a maximum age of 0 instead of the usual limit when the info dialog
            // was showing or a fetch was parked; a plain playlist is built at once from resources.
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio620590_track_types, R.array.Audio620590_track_files );

            if ( playlistExpandable )
            {
                needRefreshAction = true;

                loadPlaylist( showingTrackInfo || hasState ? 0 : 86400000 );                 // 1000 * 60 * 60 * 24 == 1 day
            }
            else
            {
                // This builder uses the same id, expand mode and modes as the one in
                // expandPlaylist, so both routes describe the same playlist.
                Playlist.Builder pb = new Playlist.Builder( this );

                pb.id = "Audio620590/playlist_1068087_841869_620590";

                pb = pb.withResources( this, R.array.Audio620590_track_files, R.array.Audio620590_track_titles, R.array.Audio620590_track_descriptions, R.array.Audio620590_track_types );

                pb.expandMode = ExpandMode.AUTOMATIC;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                pb.ownerClassName = getClass().getName();

                currentPlaylist = pb.build();

                // The plain playlist is shown right away; playback can start here if the service
                // is already connected and a launch request is pending.
                refreshPlaylistView();
            }
        }
        else
        {
            // When the manager is already loading, a fresh start recomputes the flags while a
            // restored one keeps the saved ones, and a running expansion shows the spinner. The
            // result arrives through PlaylistManagerReceiver.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio620590_track_types, R.array.Audio620590_track_files );

                needRefreshAction = playlistExpandable;
            }

            if ( Audio620590_PlaylistManager.isExpanding( this ) )
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout adLayout = ( LinearLayout ) findViewById( R.id.contentAdLayout );

        AdManager.show( this, adLayout );

        Display display = ( ( WindowManager ) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();

        if ( display != null )
            lastRotation = display.getRotation();

        // With -1, applyTheme takes the colors from the toolbar theme instead of a swatch.
        applyTheme( -1 );
    }



    @Override
    protected Dialog onCreateDialog( int id )
    {
        // Dialog 2 shows the track info, and dialog 3 is the indeterminate progress shown while
        // that info is fetched.
        switch ( id )
        {
            // Track info
            case 2:
                // The view is kept in trackInfoView so that updateTrackInfoText and
                // onSaveInstanceState can reach it after the dialog is built.
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

                Dialog dialog = new android.support.v7.app.AlertDialog.Builder( this ).setCancelable( true ).
                        setView( trackInfoView ).
                        setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                // Both ways of closing the dialog clear showingTrackInfo, so a
                                // later save does not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        } ).
                        setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        } ).create();

                return dialog;

            // Progress while getting track info
            case 3:
                ProgressDialog progressDialog = new ProgressDialog( this );

                progressDialog.setMessage( getString( R.string.getting_track_info ) );

                progressDialog.setIndeterminate( true );

                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        // Cancelling stops the fetch and drops the parked item. cancel( true ) keeps
                        // a late result from reaching the callback.
                        if ( metadataTask != null )
                        {
                            metadataTask.cancel( true );

                            metadataTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog( 3 );
                        }
                    }
                } );

                return progressDialog;
        }

        return super.onCreateDialog( id );
    }



    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Inflates the options menu and either forces the share action into the bar with its icon
        // or removes it. The refresh action is kept only when needRefreshAction is set.
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate( R.menu.audio_list_options_menu, menu );

        boolean hasShare = showShareAction;

        if ( hasShare )
        {
            MenuItem shareItem = menu.findItem( R.id.share );

            if ( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }

            }
        }
        else
            menu.removeItem( R.id.share );

        if ( needRefreshAction )
        {
            // Before starting the progress, show the icon.
            refreshItem = menu.findItem( R.id.refresh );

            // A spinner requested before the menu existed starts now that refreshItem is known.
            if ( startProgressWhenReady )
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;

            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( menuInflater, menu, false );
    }



    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.show( this, ( LinearLayout ) findViewById( R.id.contentAdLayout ) );
    }



    @Override
    public void onDestroy()
    {
        // An AsyncTask cancelled this way does not deliver onPostExecute, so a fetch still running
        // cannot reach this activity after it is destroyed; the parked item and the service
        // reference are dropped too.
        if ( metadataTask != null )
        {
            metadataTask.cancel( true );

            metadataTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }



    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // handled lets the superclass run only for items not taken here; the shuffle items leave
        // it false, so they also reach the superclass.
        boolean handled = false;

        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:
                // Jump to current track always answers with the no_current_track toast.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();

                handled = true;

                break;

            case R.id.refresh:
                // The list position is saved before expanding, so the rebuilt list scrolls back to
                // it through restoreListIndex.
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            case R.id.share:
                // Share text: with a track, the now-playing title inside listening_to, followed by
                // the current item's uri when it is a url. Without a track, the playlist's
                // selected track goes through describeTrack; with nothing at all, listening to the
                // app name. Example: title "Song A" on a url item gives listening_to for "Song A",
                // a space, then the uri.
                String s = "";

                if ( audioService != null && audioService.hasTrack() )
                {
                    String playingTitle = audioService.getNowPlayingText();

                    if ( playingTitle != null && playingTitle.length() > 0 && ! playingTitle.equals( getString( R.string.no_track ) ) )
                        s = getString( R.string.listening_to, playingTitle );

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ( currentItem != null && currentItem.isUrl() )
                    {
                        if ( s.length() > 0 )
                            s += " ";

                        s += currentItem.uri;
                    }
                }
                else if ( currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1 )
                    s = describeTrack( currentPlaylist.getCurrentItem() );

                if ( s.length() == 0 )
                    s = getString( R.string.listening_to, AppInfo.getAppName( this, appNameRes ) );

                Intent sendIntent = new Intent( Intent.ACTION_SEND );

                sendIntent.setType( "text/plain" );
                sendIntent.putExtra( Intent.EXTRA_TEXT, s );

                startActivity( sendIntent );

                handled = true;

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode( ShuffleMode.SEQUENTIAL, null );

                break;

            case R.id.shuffle_mode_on:
                setShuffleMode( ShuffleMode.SHUFFLE, null );

                break;

            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they fall through to the superclass.
                if ( currentPlaylist != null )
                {
                    setRepeatMode( RepeatMode.OFF, null );

                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if ( currentPlaylist != null )
                {
                    setRepeatMode( RepeatMode.ALL_TRACKS, null );

                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if ( currentPlaylist != null )
                {
                    setRepeatMode( RepeatMode.ONE_TRACK, null );

                    handled = true;
                }

                break;
            case R.id.stop:
                // Stop is sent to the service when one is bound, and is reported as handled either
                // way.
                if ( audioService != null )
                {
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );

                    startService( stopIntent );
                }

                handled = true;

                break;

        }

        return handled || super.onOptionsItemSelected( item );
    }



    @Override
    public void onPause()
    {
        // The list position is saved on every pause, so a later refreshPlaylistView can scroll
        // back to it.
        super.onPause();

        saveListState();

        retainingInstance = false;
    }



    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        // For dialog 2 it fills the stored text. For dialog 3 it starts the fetch that matches the
        // parked item: StreamInfoTask for live streams, AssetMetadataTask for assets and
        // UrlMetadataTask for anything else. Each result comes back through a callback built with
        // this activity and the item.
        super.onPrepareDialog( id, dialog );

        switch ( id )
        {
            // Track info
            case 2:
                updateTrackInfoText();

                break;

            // Progress while getting track info
            case 3:
                // The parked item goes into a final local because the callbacks and runnables
                // below capture it.
                final AudioItem audioItem = pendingTrackInfoItem;

                if ( audioItem != null )
                {
                    if ( audioItem.source.isLiveStream() )
                    {
                        // isNewHtml is false for a null uri or for one equal to lastBadHtml. Such
                        // a stream gets the info dialog straight away with empty metadata and no
                        // StreamInfoTask.
                        if ( isNewHtml( audioItem.uri ) )
                        {
                            pendingTrackInfoItem = audioItem;

                            StreamInfoTask task = new StreamInfoTask( new TrackInfoCallback( this, audioItem ) );

                            metadataTask = task;

                            task.execute( new String[] { audioItem.uri } );
                        }
                        else
                            showTrackInfo( audioItem, MediaInfo.empty() );
                    }
                    else
                    {
                        pendingTrackInfoItem = audioItem;

                        ResultCallback listener = new MetadataCallback( this, audioItem );

                        if ( audioItem.isAsset() )
                        {
                            AssetMetadataTask task = new AssetMetadataTask( listener );

                            metadataTask = task;

                            try
                            {
                                String uid = audioItem.uri;
                                // Assets are opened relative to the playlist folder. Example:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                                // empty folder opens the uri as given.
                                String uidPrefix = currentPlaylist != null ? currentPlaylist.folder : null;

                                if ( uidPrefix != null && ! "".equals( uidPrefix ) )
                                    uid = uidPrefix + "/" + uid;

                                AssetFileDescriptor afd = getAssets().openFd( uid );
                                task.execute( new AssetFileDescriptor[] { afd } );
                            }
                            catch ( IOException ioe )
                            {
                                // If the asset cannot be opened, the request state is cleared, and
                                // the progress dialog is swapped for the info dialog with the title
                                // and description through the handler, after the current call returns.
                                ioe.printStackTrace();

                                metadataTask = null;
                                pendingTrackInfoItem = null;

                                if ( handler != null )
                                    handler.post( new ShowTrackInfoTask( this, audioItem ) );
                            }
                        }
                        else
                        {
                            UrlMetadataTask task = new UrlMetadataTask( listener );

                            metadataTask = task;

                            task.execute( new String[] { audioItem.uri } );
                        }
                    }
                }
                else
                    if ( handler != null )
                        handler.post( new TrackInfoErrorTask( this ) );
        }
    }



    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Checks the submenu entries that match the current shuffle and repeat modes; a repeat
        // mode other than the three listed maps to the off entry.
        MenuItem item = menu.findItem( R.id.shuffle_mode );

        if ( item != null )
        {
            SubMenu shuffleMenu = item.getSubMenu();

            if ( shuffleMenu != null )
            {
                int itemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = shuffleMenu.findItem( itemId );

                if ( item != null )
                    item.setChecked( true );
            }
        }

        item = menu.findItem( R.id.repeat_mode );

        if ( item != null )
        {
            SubMenu repeatMenu = item.getSubMenu();

            if ( repeatMenu != null )
            {
                RepeatMode repeatMode = getRepeatMode();

                int itemId;

                switch ( repeatMode )
                {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;

                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;

                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;

                        break;
                }

                item = repeatMenu.findItem( itemId );

                if ( item != null )
                    item.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }



    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        // Result of the storage request started by setAsWithStorage. Request codes 1, 2 and 3 map
        // to ringtone types 1, 2 and 4, applied to the row parked in pendingItemIndex, and a
        // denied or cancelled request does nothing. The parked request is cleared for every code,
        // including codes passed to the superclass.
        boolean granted = false;

        switch ( requestCode )
        {
            // Ringtone
            case 1:
                // If the request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    // Permission was granted.
                    granted = true;

                if ( granted )
                    setAsRingtone( pendingItemIndex, 1 );

                break;

            // Notification sound
            case 2:
                // If the request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    // Permission was granted.
                    granted = true;

                if ( granted )
                    setAsRingtone( pendingItemIndex, 2 );

                break;

            // Alarm sound
            case 3:
                // If the request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    // Permission was granted.
                    granted = true;

                if ( granted )
                    setAsRingtone( pendingItemIndex, 4 );

                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }



    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return from the background with an expandable playlist, ads are refreshed and the
        // playlist is re-synced with the manager. An EXPANDED status expands again and a SAVED one
        // reloads the file with a one-day maximum age; any other status changes nothing.
        if ( playlistExpandable )
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio620590_PlaylistManager.readStatus( this );

            if ( playlistStatus == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( playlistStatus == PlaylistStatus.SAVED )
            {
                loadPlaylist( 24 * 60 * 60 * 1000 );
            }
        }
    }



    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );

    }



    @Override
    public void onResume()
    {
        super.onResume();
    }



    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that a configuration change is retaining this instance; onPause clears the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }



    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        // Saves the dialog text, flags and title so that onCreate can rebuild the same screen.
        super.onSaveInstanceState( savedInstanceState );

        // A parked item is saved only when present; onCreate treats its presence as a fetch in
        // progress.
        if ( pendingTrackInfoItem != null )
            savedInstanceState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );

        savedInstanceState.putString( "LastBad7Html", lastBadHtml );

        savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate restores 0.
        if ( showingTrackInfo && trackInfoView != null )
        {
            final View scrollView = trackInfoView.findViewById( R.id.scrollview );

            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );

        savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
        savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
        savedInstanceState.putString( "TrackInfoYear", trackInfoYear );

        savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

        savedInstanceState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
        savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        savedInstanceState.putString( "StatusText", statusText );
    }



    @Override
    public void onStart()
    {
        // Binds both services and registers all four receivers. onStop undoes each step, so these
        // references exist only while the activity is started.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );


        // serviceBinding stops a second bind while the first is still pending. Both flags are
        // reset in onStop, after unbinding.
        if ( ! serviceBound && ! serviceBinding )
        {
            serviceBinding = true;

            // The service is bound with a START intent and BIND_AUTO_CREATE, which creates it if
            // needed; the connection callback comes later on the main thread.
            Intent playIntent = new Intent( "com.lorrerel.fahd_arif2020.audio.action.START", null, this, AudioService.class );

            playIntent.putExtra( "com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", 0 );

            bindService( playIntent, serviceConnection, Context.BIND_AUTO_CREATE );
        }

        if ( ! cacheBound )
            bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );

        if ( audioServiceReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.lorrerel.fahd_arif2020.broadcast.STATE_CHANGED" );

            intentFilter.addAction( "com.lorrerel.fahd_arif2020.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.lorrerel.fahd_arif2020.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.lorrerel.fahd_arif2020.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.lorrerel.fahd_arif2020.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();

            if ( audioServiceReceiver != null )
                localBroadcast.registerReceiver( audioServiceReceiver, intentFilter );
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.lorrerel.fahd_arif2020.SetRingtoneService.RINGTONE_SET" );

            intentFilter.addAction( "com.lorrerel.fahd_arif2020.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();

            if ( ringtoneReceiver != null )
                localBroadcast.registerReceiver( ringtoneReceiver, intentFilter );
        }

        if ( playlistManagerReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.broadcast.PLAYLIST_LOADED" );

            intentFilter.addAction( "com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if ( playlistManagerReceiver != null )
                localBroadcast.registerReceiver( playlistManagerReceiver, intentFilter );
        }

        if ( cacheServiceReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.lorrerel.fahd_arif2020.AudioCache.broadcast.STATUS_CHANGE" );

            intentFilter.addAction( "com.lorrerel.fahd_arif2020.AudioCache.broadcast.ERROR" );
            intentFilter.addAction( "com.lorrerel.fahd_arif2020.AudioCache.broadcast.ALREADY_IN_CACHE" );
            intentFilter.addAction( "com.lorrerel.fahd_arif2020.AudioCache.broadcast.DOWNLOADING" );
            intentFilter.addAction( "com.lorrerel.fahd_arif2020.AudioCache.broadcast.DOWNLOADED" );
            intentFilter.addAction( "com.lorrerel.fahd_arif2020.AudioCache.broadcast.SAVED" );
            intentFilter.addAction( "com.lorrerel.fahd_arif2020.AudioCache.broadcast.LOADED" );
            intentFilter.addAction( "com.lorrerel.fahd_arif2020.AudioCache.broadcast.CANCELLED" );
            intentFilter.addAction( "com.lorrerel.fahd_arif2020.AudioCache.broadcast.DELETED" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            cacheServiceReceiver = new AudioCacheServiceReceiver();

            localBroadcast.registerReceiver( cacheServiceReceiver, intentFilter );
        }

        // The controls are refreshed now from whatever service reference is held, and again when
        // the connection callback runs.
        updatePlaybackUi();
    }



    @Override
    public void onStop()
    {
        // Saves the playlist when it is expandable and the manager is idle, cancels the cache
        // sync, unbinds both services, unregisters every receiver and drops cached views.
        super.onStop();

        if ( playlistExpandable )
        {
            if ( ! Audio620590_PlaylistManager.isBusy( this ) )
                savePlaylistFile();
        }

        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel( true );

            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress, and clearing both flags lets the next
        // onStart bind again.
        if ( serviceBound || serviceBinding )
        {
            unbindService( serviceConnection );

            serviceBound = false;
            serviceBinding = false;
        }

        if ( cacheBound )
        {
            unbindService( cacheConnection );

            cacheBound = false;
        }

        if ( audioServiceReceiver != null )
        {
            localBroadcast.unregisterReceiver( audioServiceReceiver );

            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            localBroadcast.unregisterReceiver( ringtoneReceiver );

            ringtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null )
        {
            localBroadcast.unregisterReceiver( playlistManagerReceiver );

            playlistManagerReceiver = null;
        }

        if ( cacheServiceReceiver != null )
        {
            localBroadcast.unregisterReceiver( cacheServiceReceiver );

            cacheServiceReceiver = null;
        }

        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }



    @Override
    protected void onToolbarSwatchReady( int vibrant, int muted )
    {
        // A vibrant value of -1 leaves the bar unchanged. muted goes to applyTheme, where -1 falls
        // back to the toolbar theme colors.
        if ( vibrant != -1 )
        {
            toolbarColor = vibrant;

            LinearLayout musicControlsLayout = ( LinearLayout ) findViewById( R.id.music_controls );

            if ( musicControlsLayout != null )
                musicControlsLayout.setBackgroundColor( toolbarColor );
        }

        applyTheme( muted );
    }



    @Override
    protected void onUserLeaveHint()
    {
    }

    private String describeTrack( AudioItem item )
    {
        // Builds share text: the title, followed in parentheses by whichever of album, artist and
        // year are present, then the uri for url items. Example: title "Song", album "A", artist
        // "B" and no year give "Song (A, B)". Without a title the uri alone is used, and a null
        // item leaves an empty string.
        String s = "";

        if ( item != null )
        {
            String title = item.title;

            if ( title != null && title.length() > 0 )
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if ( hasAlbum || hasArtist || hasYear )
                {
                    title += " (";

                    if ( hasAlbum )
                    {
                        title += album;

                        if ( hasArtist )
                            title += ", " + artist;

                        if ( hasYear )
                            title += ", " + year;
                    }
                    else
                        if ( hasArtist )
                        {
                            title += artist;

                            if ( hasYear )
                                title += ", " + year;
                        }
                        else if ( hasYear )
                            title += year;

                    title += ")";
                }

                s = title;

                if ( item.isUrl() )
                {
                    if ( s.length() > 0 )
                        s += " ";

                    s += item.uri;
                }
            }
            else
            {
                String uri = item.uri;

                if ( uri != null && uri.length() > 0 )
                    s = item.uri;
            }
        }

        // Every result, even an empty one, is wrapped in listening_to.
        s = getString( R.string.listening_to, s );

        return s;
    }

    private void setAsRingtone( int itemIndex, int ringtoneType )
    {
        // Checks in order that external storage is mounted, a playlist exists, the row is valid,
        // the item is not a live stream and, for type 1, that the device has a phone. Only then
        // does it ask SetRingtoneService to apply the item; each failed check shows its own toast.
        if ( isStorageMounted() )
        {
            if ( currentPlaylist != null )
            {
                AudioItem item = null;

                if ( currentPlaylist.isValidIndex( itemIndex ) )
                    item = currentPlaylist.getItem( itemIndex );

                if ( item != null )
                {
                    if ( ! item.source.isLiveStream() )
                        // Type 1 is the ringtone, which needs a phone.
                        if ( hasPhone() || ringtoneType != 1 )
                        {
                            Intent setRintoneIntent = new Intent( this, SetRingtoneService.class );

                            // The item, its playlist's folder and the type travel to
                            // SetRingtoneService as extras.
                            setRintoneIntent.putExtra( "com.lorrerel.fahd_arif2020.SetRingtoneService.AUDIO_ITEM", item );
                            setRintoneIntent.putExtra( "com.lorrerel.fahd_arif2020.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder );
                            setRintoneIntent.putExtra( "com.lorrerel.fahd_arif2020.SetRingtoneService.RINGTONE_TYPE", ringtoneType );

                            startService( setRintoneIntent );
                        }
                        else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getTypeLabel( ringtoneType ) ), Toast.LENGTH_LONG ).show();
                }
                else
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();

            }
            else
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
        else
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getTypeLabel( ringtoneType ) ), Toast.LENGTH_LONG ).show();
    }


    private void setAsWithStorage( int requestCode, int itemIndex )
    {
        // Second gate for set-as actions, WRITE_EXTERNAL_STORAGE; the request is parked first.
        // Without the permission, a rationale dialog or the system request is shown, and the
        // action code doubles as the permission request code so onRequestPermissionsResult can
        // finish it. With it, the action runs now and the parked request is cleared.
        boolean granted = true;

        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if ( android.support.v4.content.ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showConfirm( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                switch ( which )
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The code is read from the field at click time, so it
                                        // still names the parked action unless a cancel cleared
                                        // it.
                                        ActivityCompat.requestPermissions( Audio620590.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                Audio620590.this.pendingRequestCode );

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        } );

                granted = false;
            }
            else
            {
                ActivityCompat.requestPermissions( this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );

                granted = false;
            }
        }

        if ( granted )
        {
            // Code 3, the alarm, maps to ringtone type 4, matching getTypeLabel.
            switch ( requestCode )
            {
                case 1:
                    setAsRingtone( itemIndex, 1 );
                    break;

                case 2:
                    setAsRingtone( itemIndex, 2 );
                    break;

                case 3:
                    setAsRingtone( itemIndex, 4 );
                    break;

            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * maxAgeMillis is passed as the manager's maximum file age in milliseconds.
     */
    private void loadPlaylist( long maxAgeMillis)
    {
        // Asks the playlist manager service to load the saved playlist file; its answer reaches
        // PlaylistManagerReceiver.
        Intent playlistManagerIntent = new Intent( "com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.action.LOAD", null, this, Audio620590_PlaylistManager.class );

        playlistManagerIntent.putExtra( "com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME", "Audio620590_playlist.json" );

        playlistManagerIntent.putExtra( "com.lorrerel.fahd_arif2020.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );

        startService( playlistManagerIntent );
    }



    void showTrackInfo( final AudioItem item, final MediaInfo metadata )
    {
        // Clears the request state at once, on whatever thread the callback runs. Then, on the UI
        // thread, it closes the progress dialog, fills the dialog text and opens dialog 2.
        pendingTrackInfoItem = null;
        metadataTask = null;

        if ( handler != null )
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog( 3 );

                    // The empty MediaInfo is compared by identity, so only the shared empty
                    // instance counts as no metadata. Example: item "Radio" with song "Tune" gives
                    // the title "Radio", a blank line, then "Tune"; a streamStatus of 0 reports
                    // offline.
                    if ( metadata != null && metadata != MediaInfo.empty() )
                    {
                        String newline = System.getProperty( "line.separator" );

                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? ( item.title + newline + newline + metadata.getSongTitle() ) : item.title;
                        trackInfoShoutcast = getString( metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + newline +
                                             getString( R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners ) + newline +
                                             getString( R.string.metadata_peak_listeners, metadata.peakListeners ) + newline +
                                             getString( R.string.metadata_max_listeners, metadata.maxListeners ) + newline +
                                             getString( R.string.metadata_bitrate, metadata.bitrate );
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so those sections stay hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog( 2 );
                    isNewHtml(item.uri);
                }
            } );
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



    /**
     * Pushes the track info fields into the views of dialog 2.
     */
    void updateTrackInfoText()
    {
                // Each section (artist, album, year, stream status, description) is shown with its
                // heading and line views only when its text is non-empty, and hidden otherwise. An
                // empty title shows track_has_no_title. Nothing happens unless the dialog is
                // showing and its view exists.
                if ( showingTrackInfo && trackInfoView != null )
                {
                    TextView textView = ( TextView ) trackInfoView.findViewById( R.id.title_text );

                    if ( textView != null )
                        textView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );

                    View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                    View artistLine = trackInfoView.findViewById( R.id.artist_line );

                    textView = ( TextView ) trackInfoView.findViewById( R.id.artist_text );

                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if ( artistHeading != null )
                            artistHeading.setVisibility( View.VISIBLE );

                        if ( artistLine != null )
                            artistLine.setVisibility( View.VISIBLE );

                        if ( textView != null )
                        {
                            textView.setText( trackInfoArtist );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( artistHeading != null )
                            artistHeading.setVisibility( View.GONE );

                        if ( artistLine != null )
                            artistLine.setVisibility( View.GONE );

                        if ( textView != null )
                            textView.setVisibility( View.GONE );
                    }

                    View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                    View albumLine = trackInfoView.findViewById( R.id.album_line );

                    textView = ( TextView ) trackInfoView.findViewById( R.id.album_text );

                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if ( albumHeading != null )
                            albumHeading.setVisibility( View.VISIBLE );

                        if ( albumLine != null )
                            albumLine.setVisibility( View.VISIBLE );

                        if ( textView != null )
                        {
                            textView.setText( trackInfoAlbum );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( albumHeading != null )
                            albumHeading.setVisibility( View.GONE );

                        if ( albumLine != null )
                            albumLine.setVisibility( View.GONE );

                        if ( textView != null )
                            textView.setVisibility( View.GONE );
                    }

                    View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                    View yearLine = trackInfoView.findViewById( R.id.year_line );

                    textView = ( TextView ) trackInfoView.findViewById( R.id.year_text );

                    if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if ( yearHeading != null )
                            yearHeading.setVisibility( View.VISIBLE );

                        if ( yearLine != null )
                            yearLine.setVisibility( View.VISIBLE );

                        if ( textView != null )
                        {
                            textView.setText( trackInfoYear );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( yearHeading != null )
                            yearHeading.setVisibility( View.GONE );

                        if ( yearLine != null )
                            yearLine.setVisibility( View.GONE );

                        if ( textView != null )
                            textView.setVisibility( View.GONE );
                    }

                    View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );

                    textView = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );

                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if ( shoutcastHeading != null )
                            shoutcastHeading.setVisibility( View.VISIBLE );

                        if ( shoutcastLine != null )
                            shoutcastLine.setVisibility( View.VISIBLE );

                        if ( textView != null )
                        {
                            textView.setText( trackInfoShoutcast );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( shoutcastHeading != null )
                            shoutcastHeading.setVisibility( View.GONE );

                        if ( shoutcastLine != null )
                            shoutcastLine.setVisibility( View.GONE );

                        if ( textView != null )
                            textView.setVisibility( View.GONE );
                    }

                    View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                    View descriptionLine = trackInfoView.findViewById( R.id.description_line );

                    textView = ( TextView ) trackInfoView.findViewById( R.id.description_text );

                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if ( descriptionHeading != null )
                            descriptionHeading.setVisibility( View.VISIBLE );

                        if ( descriptionLine != null )
                            descriptionLine.setVisibility( View.VISIBLE );

                        if ( textView != null )
                        {
                            textView.setText( trackInfoDescription );
                            textView.setVisibility( View.VISIBLE );

                            // The scroll is restored in a posted runnable, so it runs after the
                            // description has been laid out; it is restored only when a
                            // description is present.
                            final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );

                            if ( scrollView != null )
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                });
                        }
                    }
                    else
                    {
                        if ( descriptionHeading != null )
                            descriptionHeading.setVisibility( View.GONE );

                        if ( descriptionLine != null )
                            descriptionLine.setVisibility( View.GONE );

                        if ( textView != null )
                            textView.setVisibility( View.GONE );
                    }
                }
    }



    private void setShuffleIcon( ShuffleMode mode )
    {
        // Draws the shuffle indicator: SEQUENTIAL resets the icon and tints it inactive, while
        // SHUFFLE keeps the current icon and tints it active.
        ImageButton shuffleButton = ( ImageButton ) findViewById( R.id.indicator_shuffle );

        if ( shuffleButton != null )
        {
            final int iconOverlayColor;

            switch ( mode )
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );

                    iconOverlayColor = inactiveColor;
                    break;
                case SHUFFLE:
                    iconOverlayColor = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );

                    shuffleButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

                    return;
            }

            shuffleButton.setColorFilter(iconOverlayColor, PorterDuff.Mode.SRC_IN);
        }
    }



    private void setShuffleMode( ShuffleMode mode, String toastMessage )
    {
        // Applies the mode to this playlist first, reshuffling it and redrawing the list when
        // shuffle is turned on. It then applies the mode to the service's playlist, redraws the
        // icon, stores the mode under PLAYLIST_MODE and shows the optional toast.
        if ( currentPlaylist != null )
        {
            currentPlaylist.shuffleMode = mode;

            if ( mode == ShuffleMode.SHUFFLE )
            {
                currentPlaylist.shuffle();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }

        Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if ( activePlaylist != null )
        {
            activePlaylist.shuffleMode = mode;

            // The service's playlist is reshuffled only when it does not hold the same tracks as
            // this one, so an identical playlist is shuffled just once.
            if ( mode == ShuffleMode.SHUFFLE )
                if ( currentPlaylist == null || ! activePlaylist.hasSameTracks( currentPlaylist ) )
                    activePlaylist.shuffle();
        }

        setShuffleIcon( mode );

        SharedPreferences prefs = getPrefs();

        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", mode.name() );

                // commit writes synchronously, so the mode is stored before the next read of the
                // preferences.
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 )
            showToast( toastMessage );
    }



    private void setRepeatIcon( RepeatMode mode )
    {
        // Draws the repeat indicator: ONE_TRACK uses the repeat-one icon, both repeat modes end up
        // tinted with activeColor, and OFF is tinted with inactiveColor.
        ImageView repeatButton = ( ImageView ) findViewById( R.id.indicator_repeat );

        if ( repeatButton != null )
        {
            final int iconOverlayColor;

            switch ( mode )
            {
                case OFF:
                    repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );

                    iconOverlayColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );

                    iconOverlayColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iconOverlayColor = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(iconOverlayColor, PorterDuff.Mode.SRC_IN);
        }
    }


    private void setRepeatMode( RepeatMode mode, String toastMessage )
    {
        // Applies the mode to the service and to this playlist, redraws the icon, stores the mode
        // under REPEAT_MODE and shows the optional toast. With neither a service nor a playlist,
        // only the icon and the preference change.
        if ( audioService != null )
            audioService.setRepeatMode( mode );

        if ( currentPlaylist != null )
            currentPlaylist.repeatMode = mode;

        setRepeatIcon( mode );

        SharedPreferences prefs = getPrefs();

        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", mode.name() );

                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 )
            showToast( toastMessage );
    }



    private void showConfirm( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
    {
        // One click listener serves both buttons and tells them apart by which; backing out of the
        // dialog goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder( this ).
                setMessage( message ).
                setPositiveButton( android.R.string.ok, clickListener ).
                setNegativeButton( android.R.string.cancel, clickListener ).
                setOnCancelListener( cancelListener ).
                create().show();
    }




    /**
     * True only when a service is bound, a playlist exists and the service holds this same
     * playlist; most playback controls and broadcasts depend on it.
     */
    private boolean isPlayingPlaylist() { return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()); }



    private void updatePlayButtons(boolean isPlaying) {
        // Shows exactly one of play and pause, with pause shown only when playing is reported and
        // the service holds this playlist. Example: a paused service, or one playing another
        // playlist, shows play.
        boolean realPlay = isPlaying && isPlayingPlaylist();

        if ( playButton == null )
            playButton = ( ImageButton ) findViewById( R.id.play );

        if ( playButton != null )
            if ( realPlay )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );

        if ( pauseButton == null )
            pauseButton = ( ImageButton ) findViewById( R.id.pause );

        if ( pauseButton != null )
            if ( realPlay )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
    }

    private boolean isCachedFilePresent( String filename )
    {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // name is resolved through getCachedPath and checked on disk.
        return audioCacheService != null && filename != null && filename.length() > 0 && new File( audioCacheService.getCachedPath( filename ) ).exists();
    }

    /**
     * False for a null url or for one equal to lastBadHtml.
     */
    private boolean isNewHtml(String url) { return url != null && !url.equals(lastBadHtml); }



    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime check, so the permission counts as held.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite( this );
    }



    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );
        // A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE counts
        // as having no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }



    /**
     * Storage counts only in the MEDIA_MOUNTED state; a read-only mount does not pass.
     */
    private static boolean isStorageMounted() { return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ); }



    private void requestWriteSettings( int requestCode, int itemIndex )
    {
        // Parks the action and asks the user. OK opens the system write-settings screen for this
        // package with request 50, handled in onActivityResult; Cancel or backing out clears the
        // parked action.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirm( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    switch ( which )
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );

                            permissionIntent.setData( Uri.parse( "package:com.lorrerel.fahd_arif2020" ) );

                            startActivityForResult( permissionIntent, 50 );

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;

                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel( DialogInterface dialog )
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            } );
    }





    private String getTypeLabel( int ringtoneType )
    {
        // Labels for the toast texts. Only types 1, 2 and 4 are known, and any other type throws
        // IllegalArgumentException.
        String label = "";

        switch ( ringtoneType )
        {
            case 1:
                label = getString( R.string.ringtone );

                break;

            case 2:
                label = getString( R.string.notification_sound );

                break;

            case 4:
                label = getString( R.string.alarm_sound );

                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }

        return label;
    }



    private void showToast( String s )
    {
        // Null or empty text shows nothing.
        if ( s != null && s.length() > 0 )
        {
            // Reuse a single toast, creating it on first use.
            if ( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

            if ( toast != null )
            {
                toast.setText( s );
                toast.show();
            }
        }
    }



    /*
     * Sets the active and inactive colors and applies them to the media controls.
     */
    private void applyTheme( int color )
    {
        // A color of -1 takes the toolbar theme's foreground color; if no toolbar theme attribute
        // resolves, activeColor keeps its previous value. inactiveColor starts equal to
        // activeColor and becomes the theme's secondary control color when a theme exists.
        if ( color == -1 )
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );

            if ( toolbarTheme != 0 )
            {
                color = ThemeUtils.getForegroundColor( ThemeUtils.resolveTheme( this, toolbarTheme ) );

                activeColor = color;
            }
        }
        else
            activeColor = color;

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );

        if ( toolbarTheme != 0 )
        {

            inactiveColor = ThemeUtils.getSecondaryControlColor( ThemeUtils.resolveTheme( this, toolbarTheme ), activeColor );
        }

        // Play, pause, prev, next and the title and time text take activeColor. The shuffle and
        // repeat indicators take inactiveColor until their mode icons redraw them.
        ImageView buttonImage = ( ImageView ) findViewById( R.id.play );

        if ( buttonImage != null )
            buttonImage.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

        buttonImage = ( ImageView ) findViewById( R.id.pause );

        if ( buttonImage != null )
            buttonImage.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

        TextView textView = ( TextView ) findViewById( R.id.track_title );

        if ( textView != null )
            textView.setTextColor( activeColor );

        textView = ( TextView ) findViewById( R.id.time_current );

        if ( textView != null )
            textView.setTextColor( activeColor );

        buttonImage = ( ImageView ) findViewById( R.id.prev );

        if ( buttonImage != null )
            buttonImage.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

        buttonImage = ( ImageView ) findViewById( R.id.next );

        if ( buttonImage != null )
            buttonImage.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

        buttonImage = ( ImageView ) findViewById( R.id.indicator_shuffle );

        if ( buttonImage != null )
            buttonImage.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

        buttonImage = ( ImageView ) findViewById( R.id.indicator_repeat );

        if ( buttonImage != null )
            buttonImage.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

        textView = ( TextView ) findViewById( R.id.time_total );

        if ( textView != null )
            textView.setTextColor( activeColor );
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the title view cannot be found, so the text is still
        // saved with instance state.
        statusText = title;

        if ( trackTitleView == null )
            trackTitleView = ( TextView ) findViewById( R.id.track_title );

        if ( trackTitleView != null )
            trackTitleView.setText( title );
    }

    private void setCurrentTime(String time)
    {
        if ( timeCurrent == null )
            timeCurrent = ( TextView ) findViewById( R.id.time_current );

        if ( timeCurrent != null )
            timeCurrent.setText( time );
    }

    private void expandPlaylist()
    {
        // Asks the playlist manager to expand the track resources and starts the spinner; the
        // result comes back to PlaylistManagerReceiver.
        Intent playlistManagerIntent = new Intent( "com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio620590_PlaylistManager.class );

        Playlist.Builder pb = new Playlist.Builder( this );

        pb.id = "Audio620590/playlist_1068087_841869_620590";

        pb.expandMode = ExpandMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();

        // The empty playlist set here carries the id and modes that the expansion fills in. The
        // manager saves the result to the file name below.
        Audio620590_PlaylistManager.setCurrentPlaylist( pb.build() );

        // The manager gets the four resource array ids and the file name, and SAVE_AFTER_EXPANDING
        // asks it to write the expanded playlist to that file.
        playlistManagerIntent.putExtra( "com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILES_RES_ID", R.array.Audio620590_track_files );
        playlistManagerIntent.putExtra( "com.lorrerel.fahd_arif2020.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio620590_track_titles );
        playlistManagerIntent.putExtra( "com.lorrerel.fahd_arif2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio620590_track_descriptions );
        playlistManagerIntent.putExtra( "com.lorrerel.fahd_arif2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio620590_track_types );
        playlistManagerIntent.putExtra( "com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME", "Audio620590_playlist.json" );
        playlistManagerIntent.putExtra( "com.lorrerel.fahd_arif2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( playlistManagerIntent );

        startRefreshAnimation();
    }

    private void refreshPlaylistView()
    {
        // Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to
        // the saved position and honours any pending auto-play. Auto-play starts only when the
        // service is stopped, or paused on a different playlist, so nothing already playing is
        // interrupted; autoPlayTrack is cleared either way.
        if ( recyclerView == null )
            return;

        if ( recyclerView.getAdapter() == null )
        {
            TrackListAdapter trackListAdapter = new TrackListAdapter( this, this, this, currentPlaylist,
                                                                        R.layout.audio_list_row_audio620590 );

            recyclerView.setAdapter( trackListAdapter );
        }
        else
        {
            TrackListAdapter trackListAdapter = ( TrackListAdapter ) recyclerView.getAdapter();

            if ( trackListAdapter != null )
                trackListAdapter.setPlaylist( currentPlaylist );
        }

        restoreListIndex();


        if ( currentPlaylist != null && audioService != null )
        {
            if ( autoPlayTrack >= 0 )
            {
                boolean isPlayingPlaylist = currentPlaylist.isSamePlaylist( audioService.getPlaylist() );

                if ( audioService.isStopped() )
                    playTrack( autoPlayTrack );
                else if ( audioService.isPaused() && ! isPlayingPlaylist )
                    playTrack( autoPlayTrack );

                autoPlayTrack = -1;
            }
            else
            {
                // Without any request, the method returns here and leaves pendingAutoPlay as it
                // is.
                if ( ! pendingAutoPlay )
                    return;

                boolean isPlayingPlaylist = currentPlaylist.isSamePlaylist( audioService.getPlaylist() );

                if ( audioService.isStopped() )
                    playTrack( 0 );
                else if ( audioService.isPaused() && ! isPlayingPlaylist )
                    playTrack( 0 );
            }

            pendingAutoPlay = false;
        }
    }



    private SharedPreferences getPrefs()
    {
        // The preferences file that holds REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences( "com.lorrerel.fahd_arif2020.AudioActivity", Context.MODE_PRIVATE );
    }



    private RepeatMode getRepeatMode()
    {
        // The saved preference wins. readSavedRepeatMode returns null only when no preferences
        // object exists, and only then do the playlist, the service and finally OFF apply. A
        // stored name that is not a RepeatMode makes valueOf throw.
        RepeatMode mode = readSavedRepeatMode();

        if ( mode == null )
            if ( currentPlaylist != null )
                mode = currentPlaylist.repeatMode;
            else if ( audioService != null )
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;

        return mode;
    }



    private ShuffleMode getShuffleMode()
    {
        // Same rule for shuffle, with SEQUENTIAL as the last fallback.
        ShuffleMode mode = readSavedShuffleMode();

        if ( mode == null )
            if ( currentPlaylist != null )
                mode = currentPlaylist.shuffleMode;
            else if ( audioService != null )
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;

        return mode;
    }

    private void restoreListIndex()
    {
        // Reads the position from the activity's own preferences, a different file from getPrefs,
        // with 0 when nothing is saved.
        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );

        if ( prefs != null )
        {
            int listIndex = prefs.getInt( "listIndex", 0 );

            if ( layoutManager != null )
                layoutManager.scrollToPosition( listIndex );
        }
    }



    private RepeatMode readSavedRepeatMode()
    {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if ( prefs != null )
            repeatMode = RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", RepeatMode.OFF.name() ) );

        return repeatMode;
    }



    private ShuffleMode readSavedShuffleMode()
    {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();

        if ( prefs != null )
            shuffleMode = ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name() ) );

        return shuffleMode;
    }

    private void saveListState()
    {
        // Stores the first fully visible row, or 0 when there is none, along with the playlist's
        // playback state and current index. Example: a list scrolled so that row 7 is the first
        // complete row saves 7.
        if ( layoutManager != null )
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if ( listIndex == ListView.INVALID_POSITION )
                listIndex = 0;

            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );

            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();

                if ( editor != null )
                {
                    editor.putInt( "listIndex", listIndex );

                    if ( currentPlaylist != null )
                    {
                        editor.putString( "playerState", currentPlaylist.playbackState.name() );
                        editor.putInt( "currentTrack", currentPlaylist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track selected in it. When the service already holds an identical playlist, the
     * index is left alone and only playbackState is copied. When the service holds a different
     * playlist, the new one is not touched and not handed over. Nothing happens when either the
     * service or the playlist is null.
     */
    private void showSavedPlaylist( Playlist playlist )
    {
        if ( audioService != null && playlist != null )
        {
            Playlist activePlaylist = audioService.getPlaylist();

            if ( activePlaylist != null )
            {
                Playlist.checkState();

                if ( ! activePlaylist.isEquivalent( currentPlaylist ) )
                {
                    // Only a matching playlist passes its current track on.
                    if ( ! activePlaylist.isSamePlaylist( playlist ) )
                        return;

                    int index = activePlaylist.getCurrentIndex();

                    // The service's own index is trusted only while it points at the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first as an item and then by uri. Example: if the service plays item X but
                    // its index reads 2 where X is not, X is searched for in the new playlist.
                    if ( index == -1 || ! AudioItem.areSameTrack( activePlaylist.getItem( index ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if ( currentItem != null )
                        {
                            index = playlist.indexOf( currentItem );

                            if ( index == -1 )
                                index = playlist.indexOfUri( currentItem.uri );
                        }
                        else
                            index = -1;
                    }

                    // An index of -1 or one out of range leaves the new playlist's selection
                    // unchanged.
                    if ( playlist.isValidIndex( index ) )
                        playlist.setCurrentIndex( index );
                }

                // playbackState is copied from the service both for an equivalent playlist and for
                // a matching one.
                playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
        }
    }



    private void playTrack( int itemIndex )
    {
        // Selects the row. When the adapter has an item there and a service is bound, it hands the
        // playlist to the service and sends PLAY with the index.
        if ( currentPlaylist != null )
            currentPlaylist.setCurrentIndex( itemIndex );

        TrackListAdapter tla = ( TrackListAdapter ) recyclerView.getAdapter();

        AudioItem selectedItem = tla != null ? tla.getItem( itemIndex ) : null;

        if ( selectedItem != null )
            if ( audioService != null )
            {
                audioService.setPlaylist( currentPlaylist );
                audioService.startIndex = 0;
                audioService.setAutoStart( false );

                Intent playIntent = new Intent( audioService.getPlayAction(), null,
                        this, audioService.getClass() );

                playIntent.putExtra( "com.lorrerel.fahd_arif2020.extra.TRACK_INDEX", itemIndex );

                startService( playIntent );

                // Clearing the cached title view makes updatePlaybackUi replace the title with the
                // service's now-playing text.
                trackTitleView = null;

                // If the connection was lost, the PLAY intent doubles as the bind intent, so
                // onServiceConnected refreshes the controls when it arrives.
                if ( ! serviceBound )
                {
                    serviceBinding = true;

                    bindService( playIntent, serviceConnection, Context.BIND_AUTO_CREATE );
                }
                else
                    updatePlaybackUi();
            }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }



    private void resetProgressUi()
    {
        // Resets the bar and the current time to zero, finding the bar first if it is not cached.
        if ( seekBar == null )
            seekBar = ( SeekBar ) findViewById( R.id.seekbar );

        if ( seekBar != null )
            seekBar.setProgress( 0 );

        setCurrentTime( "0:00" );
    }



    private void setTotalTime(String time)
    {
        if ( timeTotal == null )
            timeTotal = ( TextView ) findViewById( R.id.time_total );

        if ( timeTotal != null )
            timeTotal.setText( time );
    }



    private void savePlaylistFile()
    {
        // The playlist goes through the manager's static slot before the SAVE intent is sent,
        // because the intent itself carries only the file name.
        Intent playlistManagerIntent = new Intent( "com.lorrerel.fahd_arif2020.Audio620590.PlaylistManager.action.SAVE", null, this, Audio620590_PlaylistManager.class );

        playlistManagerIntent.putExtra( "com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME", "Audio620590_playlist.json" );

        Audio620590_PlaylistManager.setCurrentPlaylist( currentPlaylist );

        startService( playlistManagerIntent );
    }



    private void startRefreshAnimation()
    {
        // Without a refresh item, the request is kept in startProgressWhenReady for
        // onCreateOptionsMenu.
        if ( refreshItem != null )
        {
            android.support.v4.view.MenuItemCompat.setActionView( refreshItem, R.layout.refresh_progress );

            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }



    private void stopRefreshAnimation()
    {
        if ( refreshItem != null )
            android.support.v4.view.MenuItemCompat.setActionView( refreshItem, null );

        // Stopping also cancels a remembered request.
        startProgressWhenReady = false;
    }



    private void updatePlaybackUi()
    {
        // Redraws the controls from the service. When no service holds this playlist, everything
        // shows no track and zero and the list is redrawn. Otherwise range, position, times and
        // title come from the service, progressUpdater starts while playing, and a new seek
        // listener is attached.
        seekBar = ( SeekBar ) findViewById( R.id.seekbar );

        if ( seekBar != null )
            if ( audioService == null || ! isPlayingPlaylist() )
            {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );

                updatePlayButtons(false);

                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );

                setTrackTitle( getString( R.string.no_track ) );

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled( true );

                if ( audioService.hasTrack() )
                {
                    seekBar.setMax( audioService.getDuration() );

                    // The title is replaced only when the cached view is missing, no title is
                    // known, or it shows no_track, so a custom title such as an error message
                    // stays.
                    if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
                        setTrackTitle( audioService.getNowPlayingText() );

                    int currentPosition = audioService.getPosition();

                    String currentTimeStr;

                    if ( currentPosition != -1 )
                    {
                        seekBar.setProgress( currentPosition );

                        currentTimeStr = TimeFormatter.format( currentPosition );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );

                        currentTimeStr = "0:00";
                    }

                    setCurrentTime( currentTimeStr );

                    int duration = audioService.getDuration();

                    String totalTimeStr;

                    // A duration of -1 means unknown and shows "0:00".
                    if ( duration != -1 )
                        totalTimeStr = TimeFormatter.format( duration );
                    else
                        totalTimeStr= "0:00";

                    setTotalTime( totalTimeStr );

                    // As long as it's playing, prepare to animate the progress bar.
                    if ( audioService.isPlaying() )
                        // Fire off the clock that'll update the progress bar.
                        seekBar.postDelayed( progressUpdater, 1000L );
                }
                else
                    seekBar.setProgress( 0 );

                // A new listener is attached on each refresh. Only changes made by the user act:
                // they seek the player only while it holds this playlist, but the time text
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                    {
                        if ( fromUser )
                            // If we have a player service reference...
                            if ( audioService != null )
                            {
                                if ( isPlayingPlaylist() )
                                    // pass along the new seek position.
                                    audioService.seekTo( progress );

                                // Update the visual time text control.
                                setCurrentTime( TimeFormatter.format( progress ) );
                            }
                    }



                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }



                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                } );

                // Play or pause follows the service's current state.
                updatePlayButtons( audioService.isPlaying() );
            }
    }



    private void stopBlink()
    {
        // The timer is stopped only once the time view has been looked up, and the time is left
        // visible.
        if ( blinkTimer != null && timeCurrent != null )
        {
            blinkTimer.stop();

            timeCurrent.setVisibility( View.VISIBLE );
        }
    }



    /**
     * Supplies the audio_main layout as this activity's content.
     */
    @Override
    protected void setContentView() { setContentView( R.layout.audio_main ); }


}
