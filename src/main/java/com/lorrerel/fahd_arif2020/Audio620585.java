/*
 * Runs a screen that lists audio tracks above a play, pause and seek bar, and drives playback
 * through a bound AudioService while a bound AudioCacheService keeps download and cache status.
 * The Playlist is either built at once from resource arrays or, when it is expandable, comes from
 * Audio620585_PlaylistManager, whose results return as local broadcasts. onStart binds both
 * services and registers four receivers, and onStop saves, unbinds and unregisters them, so every
 * service call here has to allow for a missing service. Shuffle and repeat modes live in shared
 * preferences and are copied onto both this screen's playlist and the service's.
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

/**
 * Registers itself as the click listener for each control-bar button, as the row click target
 * through onItemClick, and as the builder of per-row context menus. The chosen menu entries come
 * back through onContextItemSelected.
 */
public class Audio620585 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Shared by every instance of this screen; isParentReachable passes it this activity and the
     * name "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Created when the activity is constructed, so it posts to the main thread's Looper.
     * showTrackInfo and onPrepareDialog post dialog work through it, so that work started from a
     * task callback runs on the thread that owns the views.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * Whichever of onServiceConnected or refreshList first has both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the options menu keeps its refresh item. It is set only for expandable playlists and
     * kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays describe a playlist that Audio620585_PlaylistManager
     * must load or expand. It decides whether onRestart reloads and onStop saves, and it survives
     * recreation in the saved state.
     */
    private boolean playlistIsExpandable;
    private boolean pendingAutoPlay;
    /**
     * Receives the AudioService binding. On connect it unwraps the service from the ServiceBinder,
     * reconciles the two playlists, runs any pending autoplay and repaints the control bar; onStop
     * unbinds it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Every later step in this method checks the result for null, even though serviceBound
            // is set either way.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // The bar is repainted before the playlist checks below, so the seek bar, times and
            // buttons show the service's state at the moment of binding.
            updatePlayerUi();
            // A service already paused on this same playlist restarts the blinking time, which
            // AudioServiceReceiver would otherwise start only when a Paused broadcast arrives.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's list. The start index
                // and auto-start flag are reset so playback starts fresh.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio620585.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (Audio620585.this.playlist.isSamePlaylist(playlist)) {
                    // When the service already holds the same playlist, its instance replaces this
                    // screen's, so the adapter draws the service's current index and playback
                    // state. A service holding a different, non-empty list is left untouched.
                    Audio620585.this.playlist = playlist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // An explicit track from the launching intent wins over a general autoplay
                // request. Each one is consumed here so that refreshList does not start it a
                // second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators take the stored preferences first, so the icons are right even when the
            // service's list differs from this one.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference and bindRequested
            // stays true, so onStart does not bind again while onStop still unbinds.
            serviceBound = false;
        }
    };
    /**
     * Last text put into the track title. It is written even when the view is missing, saved as
     * "StatusText", and compared with the no_track string to decide whether the title may be
     * replaced.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * Each tick shows the current-time view when blinkVisible is set and hides it otherwise, then
     * flips the flag, so the time flashes while playback is paused. stopBlinking stops the timer
     * and forces the view visible; a tick before the view is found does nothing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    private TextView totalTimeView;
    private View trackInfoView;
    private TextView currentTimeView;
    /**
     * Polls the service once a second and copies its position to the seek bar and time text,
     * showing -1 as "0:00". It reposts itself only while the service reports playing, so the loop
     * ends by itself after a pause or stop. It also ends once onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    /**
     * Set when the refresh spinner is requested before the menu exists. onCreateOptionsMenu then
     * starts the spinner, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Sound type waiting for permission: 1 ringtone, 2 notification, 3 alarm, or -1 for none.
     * Together with pendingTrackIndex it carries the request across the settings screen and the
     * runtime permission dialog. Declines and completions reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int toolbarColor;
    /**
     * Tint for the play, pause and skip buttons, the title and both times, and for an active
     * shuffle or repeat indicator. applyThemeColors replaces it from the toolbar theme or the
     * swatch callback.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while those modes are off. When a toolbar theme
     * exists it is derived from accentColor through the theme's secondary control color.
     */
    private int iconTintColor = -536870913;
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    private PendingConnection cacheLoader;
    /**
     * When this is null, callers fall back to starting AudioCacheService with an intent that
     * carries the same request.
     */
    private AudioCacheService cacheService;
    /**
     * On connect it selects audio_cache.dat as the active cache and folds this screen's own cache
     * file into it. It then cancels any running CacheSyncTask and starts a fresh one, so a newer
     * sync replaces an older one.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setActiveCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio620585_cache.dat");
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio620585.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private boolean serviceBound;
    /**
     * Set before bindService so that repeated onStart calls do not bind twice while a connection
     * is still pending. onStop clears it together with serviceBound.
     */
    private boolean bindRequested;
    private boolean configChanging;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Created once and reused, so rapid mode taps replace the visible message instead of queueing
     * one toast per tap.
     */
    private Toast toast = null;
    private boolean blinkVisible = false;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share action.
     */
    private boolean showShareAction = true;
    /**
     * These flags gate the share, ringtone, notification-sound and alarm entries both when the
     * context menu is built and again when an entry is chosen.
     */
    private boolean shareEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    // Track info dialog
    int trackInfoScrollY;
    /**
     * These strings feed the views of dialog 2. showTrackInfo fills them and updateTrackInfoText
     * reads them. onSaveInstanceState and onCreate carry them, with trackInfoScrollY, across
     * recreation, so a reopened dialog shows the same content and scroll.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; non-null means a fetch was requested. It is saved as a
     * parcelable, so after recreation the reshown progress dialog runs onPrepareDialog and fetches
     * again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    InfoLoaderTask trackInfoTask;
    /**
     * Compared with a live stream's URL in isNewHtml. When the two match, the stream is
     * shown without fetching again.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment showTrackInfo opens dialog 2 until OK or cancel. Only while it is true
     * does updateTrackInfoText fill the views and onSaveInstanceState record the scroll offset.
     */
    boolean showingTrackInfo;

    private static boolean firstRun = true;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * String resource of the app name, -1 until onCreate resolves it. It supplies the share text
     * when no track text is available.
     */
    int appNameRes = -1;
    private int displayRotation = -1;

    /**
     * Lower-cases "Audio" and appends "_event", which gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the name "material" to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the screen in a fixed order: control bar and button listeners first, then the list,
     * then saved state, then the playlist. Playlist setup comes after the state restore because it
     * reads showingTrackInfo and the restored flags, and refreshList needs the recycler to be
     * configured already.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio620585_activity_title);
        // The stub is swapped for music_controls. With NO_ID as the inflated id, the inflated root
        // keeps the id from its own layout. A failed inflation hides the stub.
        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            placeholder.setInflatedId(View.NO_ID);
            View view = placeholder.inflate();
            if (view == null) {
                placeholder.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not set yet. updatePlayPauseButtons repeats the lookup
        // later, so a layout without them just leaves their listeners off.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the recycler that adapter changes do not change its own size, so it can skip a
        // relayout of itself on each notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // Restore state if needed
        boolean restoringShowingTrackInfo = false;
        // restoringShowingTrackInfo becomes true if dialog 2 was open or dialog 3 had a fetch
        // pending. In that case the load below passes 0 instead of the 24-hour maximum age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoringShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored status goes into the title at once, before the service connects and
                // updatePlayerUi decides whether to replace it.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, which means no automatic playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // Populate playlist
        boolean creating = Audio620585_PlaylistManager.isLoadingOrExpanding(this);
        // When the manager is already loading or expanding, no second request is started, and the
        // pending broadcast delivers the playlist to PlaylistManagerReceiver.
        if (!creating) {
            // An expandable playlist is fetched asynchronously. loadPlaylist asks the manager for
            // the saved JSON, and PLAYLIST_LOADED or PLAYLIST_NOT_LOADED arrives later; until then
            // playlist stays null and the list has no adapter.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio620585_track_types, R.array.Audio620585_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                boolean checkCache = !(showingTrackInfo || restoringShowingTrackInfo);
                loadPlaylist(checkCache ? 86400000L : 0L); // 24 hours
            } else {
                // A fixed playlist is built synchronously from the files, titles, descriptions and
                // types arrays under a fixed id, with modes taken from preferences, and is then
                // shown at once through refreshList.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio620585/playlist_1068087_841869_620585";
                Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio620585_track_files,
                        R.array.Audio620585_track_titles, R.array.Audio620585_track_descriptions,
                        R.array.Audio620585_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes these flags. After recreation they already came from
            // the saved bundle.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio620585_track_types, R.array.Audio620585_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio620585_PlaylistManager.isExpanding(this)) {
                // An expansion already under way shows the spinner. If the menu is not built yet,
                // the start is deferred through startProgressWhenReady.
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Init ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is placed into contentAdLayout here and again from onDelayedAdLoad.
        AdManager.show(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColors use the toolbar theme until onToolbarSwatchReady
        // supplies a real color.
        applyThemeColors(-1);
    }

    /**
     * -1 in either argument means no color: the bar background stays as it is, and the tints fall
     * back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int progressTintColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(progressTintColor);
    }

    /**
     * Takes accentColor from the given tint, or from the toolbar theme's foreground when given -1;
     * if the theme attribute is missing, accentColor keeps its previous value. iconTintColor is
     * the theme's secondary control color derived from the accent, or the accent itself. Because
     * -1 is also the int value of opaque white, a white tint takes the theme path.
     */
    private void applyThemeColors(int progressTintColor) {
        if (progressTintColor == -1) {
            // No color given, so take it from the toolbar theme
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                progressTintColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, themeId));
                accentColor = progressTintColor;
            }
        } else {
            accentColor = progressTintColor;
        }
        iconTintColor = accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconTintColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.resolveTheme(this, themeId), accentColor);
        }
        // Apply to Play and Pause buttons' images
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Play, pause, previous, next, the title and both times take accentColor. The shuffle and
        // repeat indicators take iconTintColor here, and their own update methods recolor them
        // when a mode is active.
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Apply to track title and time current
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        // Apply to total time
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Managed dialogs: the system calls this once per id and keeps the dialog until removeDialog,
     * while onPrepareDialog runs on every showDialog. Id 2 is the info dialog and id 3 the
     * indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so updateTrackInfoText can fill it
                // later and onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // Clearing the flag keeps later saves from recording the dialog as
                                // open, so it is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                // Get track info dialog
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling stops the running fetch and forgets the item, and
                        // removeDialog discards dialog 3 so the next request builds a fresh one.
                        // With no task running, cancelling leaves the state as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            Audio620585.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is refilled from the stored fields on every show. Dialog 3 starts a fetch on every
     * show, including the automatic reshow after recreation, so a fetch lost with the old activity
     * starts again.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Show track info
            updateTrackInfoText();
        } else if (id == 3) {
            // Get track info
            final AudioItem item = gettingTrackInfoItem;
            // With no item, dialog 3 is removed and an error toast is shown.
            if (item == null) {
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                return;
            }
            // Live streams take their own route and return early. Every other item is read either
            // as an asset or by URL.
            if (item.source.isLiveStream()) {
                String newUrl = item.uri;
                // A live stream is fetched only when its URL differs from lastBadHtml. Otherwise
                // it is shown at once with empty info.
                if (isNewHtml(newUrl)) {
                    gettingTrackInfoItem = item;
                    // The stream task reports its result to TrackLoadCallback for this item.
                    StreamInfoTask streamTask = new StreamInfoTask(new TrackLoadCallback(this, item));
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, MediaInfo.empty());
                }
                return;
            }
            gettingTrackInfoItem = item;
            ResultCallback listener = new TrackInfoResultCallback(this, item);
            // Assets are opened as descriptors relative to the playlist folder. Folder "music"
            // with uri "a.mp3" gives "music/a.mp3"; a null or empty folder uses "a.mp3" alone.
            if (item.isAsset()) {
                AssetMetadataTask task = new AssetMetadataTask(listener);
                trackInfoTask = task;
                try {
                    String fileName = item.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                } catch (IOException e) {
                    // openFd throws when the asset is missing or cannot be opened as a descriptor.
                    // The pending state is then cleared and TrackInfoRunnable is posted for the
                    // item instead.
                    e.printStackTrace();
                    trackInfoTask = null;
                    gettingTrackInfoItem = null;

                    if (handler != null) {
                        handler.post(new TrackInfoRunnable(this, item));
                    }
                }
                return;
            }
            // Any other item has its uri handed to UrlMetadataTask.
            UrlMetadataTask task = new UrlMetadataTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
        }
    }

    /**
     * Ends the pending track info request.
     */
    void resetTrackInfo() {
        // Clearing both fields keeps onSaveInstanceState from saving an item that would restart a
        // fetch after recreation.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * A fresh dialog 2 starts at the top.
     */
    void prepareTrackInfoDialog() {
        // The next updateTrackInfoText posts a scroll to this offset.
        trackInfoScrollY = 0;
    }

    /**
     * Pushes the track info fields into the views of dialog 2 while it is shown.
     */
    void updateTrackInfoText() {
        // Does nothing until dialog 2 has been created and is marked shown. Each optional field
        // (artist, album, year, stream stats, description) shows its heading, separator and text
        // together when non-empty, and hides all three when null or empty. A null or empty title
        // falls back to track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // Set scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // Posted so it runs after the new text is laid out, when the scroll range
                    // matches the content. The restored offset is applied only when a description
                    // is shown.
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Marks the radio items from the stored modes each time the menu opens. Any shuffle mode other
     * than SEQUENTIAL checks the on item; repeat OFF and any unlisted mode check the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check correct shuffle and repeat radio buttons, then pass to super class
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                // Set checked item
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                // Set checked item
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Removes the share or refresh item when its flag is off. The refresh item is kept in
     * refreshMenuItem so the spinner methods can swap its action view, and a spinner requested
     * before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share button
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the info-dialog fields and the flags that onCreate restores. The scroll offset is read
     * from the live dialog only while it is shown; otherwise no TrackInfoScrollY is written and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Track info stuff
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Other stuff
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds both services and registers the four local receivers each time the screen becomes
     * visible. onStop reverses each step and nulls the receivers, so the next onStart registers
     * them again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            // Bind audio service
            bindRequested = true;
            // The START action and player type 0 travel in the bind intent, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.lorrerel.fahd_arif2020.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Once this connection arrives, cacheConnection sets up the cache files and starts
            // CacheSyncTask.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.fahd_arif2020.broadcast.STATE_CHANGED");
            filter.addAction("com.lorrerel.fahd_arif2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorrerel.fahd_arif2020.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorrerel.fahd_arif2020.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorrerel.fahd_arif2020.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.fahd_arif2020.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorrerel.fahd_arif2020.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.fahd_arif2020.Audio620585.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorrerel.fahd_arif2020.Audio620585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorrerel.fahd_arif2020.Audio620585.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorrerel.fahd_arif2020.Audio620585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorrerel.fahd_arif2020.Audio620585.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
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
            broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        // Paints the bar from whatever service reference is held at this point; audioConnection
        // repaints it again when the binding completes.
        updatePlayerUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is stored each time the screen leaves the foreground, for
        // restoreListPosition.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns true for handled actions. The shuffle items, and the repeat items when there is no
     * playlist, set recognized to false, so the result then comes from the base class, which also
     * sees those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean recognized = true;
        // Handle item selection
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop reaches the service as a started intent with its own stop action, not
                    // as a direct method call.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio620585.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                recognized = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                recognized = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    recognized = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    recognized = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    recognized = false;
                }
                break;
            case R.id.share:
                // Share current song or playlist
                String shareMsg = "";
                // Text from the service wins: its now-playing text, unless empty or equal to
                // no_track, followed by the item's uri when the item is a URL. Without a service
                // track, the selected playlist item is formatted by getShareMessage. An empty
                // result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMsg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        boolean playingUrl = currentItem.isUrl();
                        if (playingUrl) {
                            if (shareMsg.length() > 0) {
                                shareMsg += " ";
                            }
                            shareMsg += currentItem.uri; // item's URL
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Form message from current playlist item
                    shareMsg = getShareMessage(playlist.getCurrentItem());
                }
                if (shareMsg.length() == 0) {
                    shareMsg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMsg);
                startActivity(intent);
                break;
            default:
                recognized = false;
                break;
        }
        return recognized || super.onOptionsItemSelected(item);
    }

    /**
     * Each transport button acts through the service when one is held and does nothing otherwise.
     * The exceptions are previous and next, which move the selection in the local playlist when
     * the service is playing some other list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorrerel.fahd_arif2020.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, the service moves. Otherwise only the local
            // selection moves, and the list redraws so the highlight follows.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap then switches shuffle off.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle off -> one track -> all tracks -> off
            switch (getRepeatMode()) {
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

    /**
     * Negative positions, such as -1 for a row no longer in the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        // Launch playback
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each added entry uses its group id for the action (6 info, 1 ringtone, 2 notification sound,
     * 3 alarm, 4 share) and its item id for the row position, which onContextItemSelected decodes.
     * The ringtone entry also needs telephony. An invalid position adds nothing.
     */
    @Override
    public void onCreateContextMenuItem(ContextMenu menu, int position) {
        // Create context menu for item
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the row from the item id and the action from the group id. Groups 1 to 3 go through
     * permission checks, 4 shares, 6 fetches info, and 11 to 19 handle playback and cache actions.
     * Any other group, or item id -1, goes to the base class. Handled groups return true even when
     * their checks skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int position = item.getItemId();
        if (position != -1) {
            int id = item.getGroupId();
            switch (id) {
                case 1:		// ringtone
                    if (ringtoneEnabled) {
                        // Without permission to write system settings, the user is first sent to
                        // grant it. onActivityResult then resumes at requestSetRingtone with the
                        // saved code and row.
                        if (canWriteSettings()) {
                            requestSetRingtone(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:		// notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtone(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:	// alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtone(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareMsg = getShareMessage(audioItem);
                                if (shareMsg.length() == 0) {
                                    shareMsg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMsg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:	// track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is set before showDialog(3) so that onPrepareDialog starts
                            // the fetch for it.
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // play and cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable, non-live items can be cached. The PLAY intent for the
                        // service is wrapped in a PendingIntent and handed to the download, so
                        // playback of this row starts once the download completes.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            // Start playing the song when its download is complete
                            int requestCode = RequestCodes.next();
                            // Each PendingIntent takes a fresh request code. With flags 0, an
                            // existing PendingIntent with an equal intent and the same code would
                            // be returned with its old extras; a fresh code makes this call's
                            // track index and playlist extras the ones used.
                            Playlist pl = playlist;
                            String playlistTitle = audioItem.title;
                            intent = new Intent("com.lorrerel.fahd_arif2020.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.lorrerel.fahd_arif2020.extra.TRACK_INDEX", position);
                            intent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                intent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYLIST_ID", pl.id);
                            }
                            intent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio620585_PlaylistManager.getActionPrefix());
                            if (playlistTitle != null && !playlistTitle.isEmpty()) {
                                intent.putExtra("com.lorrerel.fahd_arif2020.extra.TITLE", playlistTitle);
                            }
                            // Add load playlist intent
                            Intent loadIntent = Audio620585_PlaylistManager.createLoadIntent(
                                    Audio620585.this, "Audio620585_playlist.json");
                            // This load request is carried with the play intent as
                            // PLAYLIST_LOAD_INTENT, next to the playlist id and the manager's
                            // action prefix.
                            PendingIntent loadPendingIntent = PendingIntent.getService(Audio620585.this,
                                    RequestCodes.next(), loadIntent, 0);
                            intent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } else {
                                // A bound cache service gets the request directly. Otherwise
                                // AudioCacheService is started with an equivalent DOWNLOAD intent
                                // that carries AUTOPLAY true and the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.lorrerel.fahd_arif2020.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.lorrerel.fahd_arif2020.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lorrerel.fahd_arif2020.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12: // cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            // Download item to cache
                            if (cacheService != null) {
                                // Same split as above, but without autoplay: the file is only
                                // downloaded.
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.lorrerel.fahd_arif2020.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lorrerel.fahd_arif2020.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancel the download
                    if (playlist != null && cacheService != null) {
                        // Cancelling needs a bound cache service; with none, nothing happens.
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Start playing
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // If item is playing, pause playback
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service holds this playlist and the row
                        // is playable. The command then applies to whatever track the service is
                        // on.
                        boolean fromThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isSelectedItem = fromThisPlaylist && playlist.isPlayable(position);
                        if (isSelectedItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, Audio620585.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // stop
                    // If item is playing, stop playback
                    if (audioService != null && playlist != null) {
                        boolean fromThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isSelectedItem = fromThisPlaylist && playlist.isPlayable(position);
                        if (isSelectedItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, Audio620585.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Resets listening progress. For a playable row of this playlist the service
                    // also seeks to 0. In both branches the cached progress for the row's uri
                    // becomes 0 when the cache service is bound. The list redraws only when
                    // something changed.
                    boolean needNotify = false;
                    if (audioService != null && playlist != null) {
                        boolean fromThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isSelectedItem = fromThisPlaylist && playlist.isPlayable(position);
                        if (isSelectedItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            needNotify = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                                needNotify = true;
                            }
                        }
                        if (needNotify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete item from cache
                    if (playlist != null) {
                        // Deletes the row's cached file through the bound service or, when none is
                        // bound, through a DELETE intent.
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                intent = new Intent("com.lorrerel.fahd_arif2020.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, or just the title when all
     * three are empty, then appends the uri for URL items. Example: title "Song", artist "Ann",
     * year "1999" and no album give "Song (Ann, 1999)". An empty title gives the uri alone. The
     * text is finally placed into the listening_to string.
     */
    private String getShareMessage(AudioItem item) {
        StringBuilder sb = new StringBuilder(500);
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    sb.append(item.title);
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(item.artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(item.album);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(item.year);
                        }
                    } else if (hasAlbum) {
                        sb.append(item.album);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(item.year);
                        }
                    } else if (hasYear) {
                        sb.append(item.year);
                    }
                    sb.append(")");
                } else {
                    sb.append(item.title);
                }
                if (item.isUrl()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(item.uri);
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                sb.append(item.uri);
            }
        }
        String msg = getString(R.string.listening_to, sb.toString());

        return msg;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED expands again and SAVED reloads with a 24-hour age limit.
     * Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio620585_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 24 hours
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, which reads the services about to be released, and goes on to
     * unbind, unregister the receivers and stop the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            if (!Audio620585_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are reset so the next onStart binds again. A bind still waiting for its
        // connection, or one whose service disconnected, is released too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // Dropping these views makes the next updatePlayerUi and setTrackTitle look them up again,
        // and progressUpdater stops rescheduling once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * When the activity is being recreated, onSaveInstanceState has already stored
     * gettingTrackInfoItem by this point. Clearing it here therefore does not stop the fetch from
     * restarting in the new instance.
     */
    @Override
    public void onDestroy() {
        // Track info stuff
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * statusText is updated even when the title view is missing, so the text still reaches the
     * saved state.
     */
    private void setTrackTitle(String msg) {
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    /**
     * Looks the view up lazily and ignores the text if the layout has no time_current view.
     */
    private void setCurrentTime(String msg) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(msg);
        }
    }

    private void setTotalTime(String msg) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(msg);
        }
    }

    /**
     * Rebuilds the bar from the service. With the service on this playlist, it enables seeking and
     * copies the duration, position and title. Otherwise it disables the seek bar, shows "0:00"
     * and no_track, stops blinking and redraws the list. Nothing happens if the layout has no
     * seekbar.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's max is the service's duration, in the same units
                    // TimeFormatter.format receives.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it was never set or shows no_track, so an
                    // error message or stream text already on screen stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown and is shown as "0:00".
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalPos = audioService.getDuration();
                    if (totalPos != -1) {
                        setTotalTime(TimeFormatter.format(totalPos));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The updater is scheduled only while the service reports playing; after that
                    // it reposts itself every 1000 ms.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener acts only on user drags. The seek reaches the service only if it
                // still plays this playlist, and the time text follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service holds this playlist, so another screen's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean asPlaying = isPlaying && isPlayingThisPlaylist();
        // Check for uninitialized Play and Pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (asPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (asPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selects the row in the local playlist first, then reads the item through the adapter. A
     * missing adapter, a row with no item or no service means nothing is sent. Otherwise the
     * service receives this playlist and a PLAY intent carrying the row index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            // Start streaming track
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio620585.this, audioService.getClass());
                serviceIntent.putExtra("com.lorrerel.fahd_arif2020.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Nulling the cached title view makes updatePlayerUi treat the title as unset and
                // show the new now-playing text.
                trackTitleView = null;
                // Bind service
                if (!serviceBound) {
                    // With a service reference but no live binding, the play intent is reused to
                    // bind again, and audioConnection refreshes the bar when it connects.
                    bindRequested = true;
                    bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Forces the time visible so that a stop during the hidden phase does not leave it blank.
     * Before the view is first looked up, it does nothing.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for messages. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String label = "ringtone";
        int stringId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        label = getString(stringId);
        return label;
    }

    /**
     * Before API 23 the settings permission is granted at install, so only newer systems are asked
     * through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean allow = true;
        if (Build.VERSION.SDK_INT >= 23) {
            allow = Settings.System.canWrite(this);
        }
        return allow;
    }

    /**
     * Remembers the sound type and row, then asks the user to open the system screen that grants
     * this package settings access. That screen returns to onActivityResult with code 50. The
     * cancel button and a dialog cancel clear the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorrerel.fahd_arif2020"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(rationale, okListener, cancelListener);
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second gate: storage write permission. The sound type doubles as the permission request
     * code, so onRequestPermissionsResult maps 1, 2 and 3 back to the right type. When the system
     * recommends a rationale, it is shown first. If the permission is already held, the sound is
     * set at once and the pending values are cleared.
     */
    private void requestSetRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Ask permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio620585.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(rationale, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // we already have permissions
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row, not a live stream, and,
     * for the ringtone type only, telephony. Each failure shows a toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back by
     * broadcast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorrerel.fahd_arif2020.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorrerel.fahd_arif2020.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lorrerel.fahd_arif2020.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the pending fetch at once, then posts the dialog work to handler so it runs on the
     * main thread. Stream info, unless it is the shared empty instance, adds the current song
     * under the item title and five lines of status, listeners and bitrate; otherwise only the
     * title and description show. Artist, album and year are blanked.
     */
    void showTrackInfo(final AudioItem item, final MediaInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Set UI elements
                    String title;
                    String shoutcast;

                    if (info != null && info != MediaInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        // Example: item title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune". An empty song title leaves just "Radio".
                        title = (info.getSongTitle().length() > 0) ?
                                item.title + crlf + crlf + info.getSongTitle() :
                                item.title;
                        shoutcast = new StringBuilder()
                                .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(crlf)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(crlf)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(crlf)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(crlf)
                                .append(getString(R.string.metadata_bitrate, info.bitrate))
                                .toString();
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be true before showDialog(2), because onPrepareDialog calls
                    // updateTrackInfoText, which fills nothing while the flag is false.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only while the service's playlist is the same playlist as this screen's. Receivers and
     * buttons use it to ignore playback of other lists.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL gives false, so such a
     * stream is shown at once with empty info.
     */
    private boolean isNewHtml(String newUrl) {
        boolean newOrDifferentUrl = newUrl != null && !newUrl.equals(lastBadHtml);
        return newOrDifferentUrl;
    }

    /**
     * False without a bound cache service or a non-empty name. Otherwise it checks the file at the
     * path the service maps the name to.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loaded) {
        // When the service's list is not equivalent to the loaded one, it must still be the same
        // playlist, or the service is left alone. Both callers assign the loaded list to playlist
        // first, so isEquivalent compares against it. The index search keeps the old index when
        // its item still matches the service's current item, then tries the item itself, then its
        // uri.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                if (!current.isEquivalent(playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service was on index 3 and the refreshed list gained
                            // one item in front. indexOf finds the track at 4, and 4 becomes the
                            // loaded list's current index.
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied even when no index was found, so the list
                // draws the right playing or paused state.
                loaded.playbackState = audioService.getState();
            }
            // When the service holds no list at all, the loaded list is handed over directly.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * loadPlaylistModePref returns SEQUENTIAL when the key is absent, so the fallbacks below run
     * only if getPrefs yields null. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = loadPlaylistModePref();
        if (shuffleMode == null) {
            // Preference does not exist
            if (playlist != null) {
                // Get default from current playlist
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Get default from current player
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Default to sequential
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same chain as getPlaylistMode: the preference supplies OFF when the key is absent, so the
     * playlist and service fallbacks run only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            // Preference does not exist
            if (playlist != null) {
                // Get default from current playlist
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                // Get default from current player
                repeatMode = audioService.getRepeatMode();
            } else {
                // Default to off
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Switching on shuffles the local list in place and redraws it; switching off only changes the
     * mode and keeps the current order. The service's list gets the same mode and is shuffled too,
     * unless hasSameTracks matches this list. The mode is committed under PLAYLIST_MODE, and a
     * toast shows only for non-empty text, so menu changes, which pass null, are silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled too, unless hasSameTracks reports it as our list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sequential resets the icon and uses iconTintColor; shuffle keeps the icon and uses
     * accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = iconTintColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the mode to the service and the local playlist, repaints the indicator and commits
     * the mode under REPEAT_MODE. The toast rule is the same as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon, while OFF and ALL_TRACKS use the plain icon. The last
     * setColorFilter decides the tint: accentColor for active modes and iconTintColor for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = iconTintColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * The playlist object reaches the manager through its static setCurrentPlaylist, not through
     * the intent, so it must be set before the SAVE action starts. The file name selects the JSON
     * file to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorrerel.fahd_arif2020.Audio620585.PlaylistManager.action.SAVE", null,
                Audio620585.this, Audio620585_PlaylistManager.class);
        intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME", "Audio620585_playlist.json");
        Audio620585_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager decides from the maximum age whether the saved file can be used. The result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent intent = new Intent("com.lorrerel.fahd_arif2020.Audio620585.PlaylistManager.action.LOAD", null,
                this, Audio620585_PlaylistManager.class);
        intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME", "Audio620585_playlist.json");
        intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Sets an empty playlist with this screen's id, modes and owner as the manager's current one,
     * and passes the four resource arrays so the manager fills it. SAVE_AFTER_EXPANDING asks the
     * manager to write the JSON file as well. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorrerel.fahd_arif2020.Audio620585.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio620585_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio620585/playlist_1068087_841869_620585";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio620585_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILES_RES_ID", R.array.Audio620585_track_files);
        intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio620585_track_titles);
        intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio620585_track_descriptions);
        intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio620585_track_types);
        intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME", "Audio620585_playlist.json");
        intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Swaps the refresh item's view for the refresh_progress layout.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            // The menu is not created yet, so start once it is
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on the first call, with this activity as row and context-menu listener,
     * and afterwards only swaps its playlist. It then scrolls to the saved row and handles
     * autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio620585);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean restoreConnectionPlayingThisPlaylist;
            if (this.autoPlayTrack >= 0) {
                restoreConnectionPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so play starts when the service is stopped, or when it
                // is paused on another playlist. A service paused or playing on this list is left
                // alone, and autoPlayTrack is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !restoreConnectionPlayingThisPlaylist) {
                    // Start playing
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                restoreConnectionPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !restoreConnectionPlayingThisPlaylist) {
                    // Start playing
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * The modes live in this named file, while the list position uses getPreferences, a file
     * private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorrerel.fahd_arif2020.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadPlaylistModePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * NO_POSITION, reported when no row is fully visible, is stored as 0. The playlist's playback
     * state name and current index are saved next to it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager also counts as a phone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        boolean avail = false;
        final String state = Environment.getExternalStorageState();
        avail = Environment.MEDIA_MOUNTED.equals(state);

        return avail;
    }

    /**
     * Code 50 is the settings screen opened by requestWriteSettingsPermission. Its result code is
     * not used: canWrite is checked directly, and the flow continues to the storage step only when
     * both pending values are set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types from requestSetRingtone, and the row comes from
     * pendingTrackIndex, which was set before the request. Both pending values are cleared after
     * each result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620585_activity_title);
    }

    /**
     * Background pass over the playlist that brings each cache entry's flags in line with the
     * files on disk and with the service's playback. owner must be set before execute.
     * doInBackground returns whether anything changed, and onPostExecute then redraws the list on
     * the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio620585 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needNotify = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // Policy decides whether cached files may be read and whether downloads may start.
                // With reading disallowed, cached files count as absent.
                boolean canReadCache = NetworkPolicy.isCacheAllowed();
                boolean canDownload = NetworkPolicy.isDownloadAllowed();

                if (owner.audioService != null) {
                    // Check for states and cache
                    boolean fromThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // Only the service's current item can be marked playing, streaming or paused,
                    // and only when the service plays this playlist.
                    AudioItem currentItem = fromThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    // isCancelled is checked for each row, so the cancel from onStop or from a new
                    // cache connection ends the loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentUri = item.isSameAs(currentItem);
                        if (owner.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                            // Pinned entries lose their saved mark when the file is gone.
                            // Downloaded entries become saved if the file exists, or drop back to
                            // NONE.
                            if (cacheItem.pinned) {
                                if (!(canReadCache && owner.cachedFileExists(cacheItem.path))) {
                                    owner.cacheService.setSaved(uri, false);
                                    needNotify = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (canReadCache && owner.cachedFileExists(cacheItem.path)) {
                                    owner.cacheService.setSaved(uri, true);
                                } else {
                                    // Cache item no longer exists
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needNotify = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued rows start downloading when policy allows. Rows still marked
                            // playing or streaming that are not the service's current track become
                            // STOPPED.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    owner.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!fromThisPlaylist || !isCurrentUri)) {
                                owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                needNotify = true;
                            }
                        }
                        // The current track's state mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves it
                        // unchanged.
                        if (fromThisPlaylist && isCurrentUri) {
                            if (owner.audioService.isPlaying()) {
                                owner.cacheService.setStatus(uri, owner.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING);
                                needNotify = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                needNotify = true;
                            }
                        }
                    }
                } else {
                    // Just check downloaded files
                    int size = owner.playlist.size();
                    // Without a service, only pinned and downloaded entries are reconciled.
                    // Entries that are already consistent are skipped, so needNotify reflects real
                    // changes.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (owner.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                            boolean exists = canReadCache && owner.cachedFileExists(cacheItem.path);
                            if (cacheItem.pinned) {
                                if (exists) {
                                    continue;
                                }
                                owner.cacheService.setSaved(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (exists) {
                                    owner.cacheService.setSaved(uri, true);
                                } else {
                                    // Cache item no longer exists
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            needNotify = true;
                        }
                    }
                }
            }
            return needNotify;
        }

        @Override
        protected final void onPostExecute(Object ret) {
            Boolean needNotify = (Boolean) ret;
            if (!isCancelled() && needNotify && owner.recyclerView != null) {
                // Notify data set of change
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles playback broadcasts only while the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Ignore status changes of other playlists
                return;
            }
            if ("com.lorrerel.fahd_arif2020.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.STATE");
                intent.getIntExtra("com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", 0);
                // The state name is parsed with valueOf, so a missing or unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    // Preparing already shows the pause button and a zeroed position before
                    // playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title is blanked, unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts the blinking time; Playing stops it and refreshes the whole
                    // bar.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows for the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorrerel.fahd_arif2020.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates pushed by the service move the bar and the text without
                    // waiting for progressUpdater. A missing extra gives 0.
                    int currentPos = intent.getIntExtra("com.lorrerel.fahd_arif2020.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.format(currentPos));
                }
            } else if ("com.lorrerel.fahd_arif2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and the title shows
                // other text, the update blanks it instead, matching the Stopped case.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    msg = "";
                }
                setTrackTitle(msg);
            } else if ("com.lorrerel.fahd_arif2020.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorrerel.fahd_arif2020.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the manager's results. A loaded or expanded playlist replaces this screen's, takes
     * the stored modes, is synced into the service and shown. A missing saved playlist triggers an
     * expansion, and expansion results or errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.fahd_arif2020.Audio620585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tests the old list. It is true when
                // the service has no list or the same one, and in that case the new list is handed
                // to the service below.
                boolean restoreConnectionPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Restore playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist pl = Audio620585_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save updated list
                    savePlaylist();
                    if (restoreConnectionPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Restart blink timer when paused
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.lorrerel.fahd_arif2020.Audio620585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist came back, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.lorrerel.fahd_arif2020.Audio620585.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restoreConnectionPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Restore playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist pl = Audio620585_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // Same steps as a load, minus the save, since the expand request already asked
                    // the manager to save the result.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (restoreConnectionPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.lorrerel.fahd_arif2020.Audio620585.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lorrerel.fahd_arif2020.Audio620585.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING changes
                    // anything here.
                    PlaylistStatus code = PlaylistStatus.valueOf(s);
                    switch (code) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
            } else if ("com.lorrerel.fahd_arif2020.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
