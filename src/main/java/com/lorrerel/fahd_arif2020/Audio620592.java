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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * Receives clicks from the control-bar buttons through onClick, and, through the two
 * TrackListAdapter interfaces, row taps in onItemClick and per-row context menus in
 * onCreateContextMenuItem.
 */
public class Audio620592 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean firstRun = true;

    // Request codes for permissions and settings.
    private static final int STORAGE_PERMISSION_RINGTONE = 1;
    /**
     * STORAGE_PERMISSION_ALARM_SOUND (3) maps to ringtone type 4, not 3, in
     * requestStoragePermission and onRequestPermissionsResult; the first two codes map to types 1
     * and 2.
     */
    private static final int STORAGE_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int STORAGE_PERMISSION_ALARM_SOUND = 3;
    /**
     * Activity-result code for the system write-settings screen; onActivityResult resumes the
     * storage step only when a result arrives with this code.
     */
    private static final int REQUEST_PERMISSION_SETTING = 50;

    /**
     * The pending permission flow: which STORAGE_PERMISSION_* code is in progress and the track
     * position it is for. Both are -1 when nothing is pending and are reset to -1 together on
     * every cancel, denial or completion; they have to outlive the trip through the settings
     * screen or the permission prompt, which is why they are fields.
     */
    private int permissionRequest = -1;
    private int permissionItem = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, marking a teardown
     * caused by a configuration change.
     */
    private boolean configChanging;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Tint for indicators in their off state; the initial value is replaced when applyColors runs
     * at the end of onCreate and again when the toolbar swatch arrives.
     */
    private int inactiveColor = -536870913;
    /**
     * Tint for active controls and text; applyColors derives inactiveColor from it, so it has to
     * be set before inactiveColor is computed.
     */
    private int activeColor = -536870913;
    /**
     * Static, so one checker instance is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. Several paths
     * compare it with the no_track string to decide whether the title may be overwritten, and it
     * is saved in instance state.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected; null before the first connection and after
     * onDestroy, so every use checks it first.
     */
    private AudioService audioService;

    /**
     * serviceBinding is set just before bindService and serviceConnected when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true and
     * clears both, so a single bind is ever outstanding from onStart.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;

    /**
     * needsAutoPlay asks for track 0 once both playlist and service are ready; autoPlayTrack, read
     * from the launching intent with -1 for none, names a specific track and takes priority over
     * it.
     */
    private boolean needsAutoPlay;
    private int autoPlayTrack = -1;

    /**
     * Each receiver field also works as a registered flag: non-null only between registration in
     * onStart and unregistration in onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * playlistExpandable means the track resources need the playlist manager to expand them;
     * refreshActionNeeded keeps the refresh menu item; startProgressWhenReady records a spinner
     * request made before the menu existed. All three are saved in instance state.
     */
    private boolean playlistExpandable;
    private boolean refreshActionNeeded;
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item, null until onCreateOptionsMenu and whenever refresh is not offered;
     * startRefresh and stopRefresh put the spinner on it or take it off.
     */
    private MenuItem refreshItem;

    /**
     * The control-bar views are cached lazily by the setters below; onStop clears titleView and
     * seekBar so the next calls look them up again.
     */
    private TextView titleView;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Background color of the control bar once onToolbarSwatchReady receives a swatch other than
     * -1.
     */
    private int toolbarColor;
    /**
     * Root of the track-info dialog's layout, created in onCreateDialog and read by
     * updateTrackInfoText and onSaveInstanceState.
     */
    private View infoView;
    /**
     * showingTrackInfo is true while the info dialog is open; infoScrollY is the scroll offset
     * inside that dialog, saved and restored across recreation.
     */
    boolean showingTrackInfo;
    int infoScrollY;

    /**
     * Texts shown by the info dialog, filled either by setStreamTrackInfo or by the metadata
     * ResultCallback in onPrepareDialog, and saved across recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * The track whose info is being fetched and the background task fetching it. Both are cleared
     * when the result is shown or the progress dialog is cancelled; pendingInfoItem is also saved
     * so a recreated activity can start the fetch again.
     */
    AudioItem pendingInfoItem;
    InfoLoaderTask infoTask;
    /**
     * URL of a stream status page that failed earlier; isNewHtml compares against it so that page
     * is not requested again. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Created while the activity is constructed, so it posts to the thread that built it;
     * showTrackInfo and onPrepareDialog use it to run dialog work on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * blinkOn flips on every timer tick: the current-time text is shown on one tick and hidden on
     * the next, giving a blinking clock while paused. stopBlink stops the timer and leaves the
     * text visible.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time from the service, then reposts itself after 1000 ms
     * only while the service reports playing, so the loop ends by itself on pause or stop. A
     * position of -1 goes to the seek bar as is, where ProgressBar clamps it to its minimum, and
     * the time shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Playback binding. On connect it refreshes the controls, starts the blink if our playlist is
     * paused, reconciles the local and service playlists, then runs any pending auto-play and
     * refreshes both indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only holds a reference to the service, so audioService may still be null
            // after this line; every later step checks it.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceConnected = true;

            // Runs before the playlist reconciliation below, so isPlayingPlaylist compares against
            // whatever playlist the service already had.
            updatePlaybackUi();

            if (audioService != null) {
                if ((isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // If audio service does not have a playlist, give it ours.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // An empty service playlist counts as none. When both playlists are non-empty but
                // are not the same playlist, neither is changed here, and the service keeps
                // playing its own.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Use the audio service's copy of the same playlist.
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // Show the service's playlist in the list.
                    TrackListAdapter playlistAdapter = (TrackListAdapter)trackList.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // autoPlayTrack wins over needsAutoPlay. Both are consumed here only when a local
                // playlist and a service exist; otherwise they stay set and refreshList can
                // consume them later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    // Start playing track 0.
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }

            // Indicators are refreshed even without a playlist, using the saved modes from
            // preferences.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy or the
            // next connection.
            serviceConnected = false;
        }
    };

    /**
     * Builds the sharing text for one item. Example: title Song, artist A, no album and year 1999
     * give Song (A, 1999); for a URL item the URI is appended after a space. An item without a
     * title falls back to its URI alone, and a null item to an empty string, before the result is
     * wrapped by the listening_to format string.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The details inside the parentheses follow the fixed order artist, album, year,
                // joined by comma and space and skipping empty ones; with only an album and year
                // the result is Song (Album, 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Syncs the control bar with the service. When the service is playing our playlist it enables
     * seeking, sets the range to the duration, fills title and times and restarts the progress
     * loop if playing; otherwise it disables and zeroes everything, shows no_track, stops the
     * blink and redraws the list. The seek bar is looked up on every call because onStop clears
     * it.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet, no title has been set, or the title still shows no_track, so an
                    // error message set earlier stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeTemp;
                    int pos = audioService.getPosition();
                    // A value of -1 from the service means no position or no duration is known;
                    // both cases are shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeTemp = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeTemp = "0:00";
                    }
                    setCurrentTime(timeTemp);

                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        timeTemp = TimeFormatter.format(dur);
                    } else {
                        timeTemp = "0:00";
                    }
                    setTotalTime(timeTemp);

                    // Starts the one-second progress loop, which stops itself once the service no
                    // longer reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call. Only user drags are handled: the seek
                // goes to the service only while it is playing our playlist, while the time text
                // follows the drag whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adp = trackList.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows pause instead of play only when the service is playing and the playlist it plays is
     * ours; a service playing another playlist still leaves the play button visible. Both buttons
     * are looked up lazily and skipped if absent.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Nothing happens until the current-time view has been looked up, because resetting its
     * visibility needs it.
     */
    private void stopBlink() {
        if ((blinkTimer == null) || (currentTimeView == null)) {
            return;
        }

        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true unless the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager is treated as having a phone. setRingtone and the ringtone menu entry both
     * depend on it.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;

        TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telMan != null) {
            int phoneType = telMan.getPhoneType();
            hasPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }

    /**
     * setRingtone refuses every type with a toast unless external storage reports MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the current one; null or empty text
     * is ignored without showing anything.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * The same click listener serves both buttons and tells them apart by its which argument; back
     * or a tap outside goes to the cancel listener instead, so callers must clear their state in
     * both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * If the refresh item is not inflated yet, the spinner request is remembered in
     * startProgressWhenReady and replayed by onCreateOptionsMenu once the item exists.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any pending spinner request, so a menu created later starts without a spinner.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; maxAge is in milliseconds and is
     * passed through unchanged. playlistReceiver handles the PLAYLIST_LOADED broadcast by adopting
     * the playlist and PLAYLIST_NOT_LOADED by calling expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager.action.LOAD", null, this,
                Audio620592_PlaylistManager.class);
        intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME", "Audio620592_playlist.json");
        intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds an empty playlist shell with the fixed id and the current modes, publishes it as the
     * manager's current playlist, then starts the manager with the four string-array resource ids
     * to expand it and save it afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status reaches playlistReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio620592_PlaylistManager.class);

        Playlist.Builder b = new Playlist.Builder(this);
        // Same id as the playlist built from resources in onCreate.
        b.id = "Audio620592/playlist_1068087_841869_620592";
        b.expandMode = Playlist.ExpandMode.AUTOMATIC;
        b.shuffleMode = currentShuffleMode();
        b.repeatMode = currentRepeatMode();
        b.ownerClassName = getClass().getName();
        Playlist expandedPlaylist = b.build();

        Audio620592_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio620592_track_files);
        intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio620592_track_titles);
        intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio620592_track_descriptions);
        intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio620592_track_types);
        intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME", "Audio620592_playlist.json");
        intent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefresh();
    }

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 until onCreate reads it from AppInfo; the share actions use it for the fallback text
     * naming the app.
     */
    int appNameRes = -1;

    /**
     * Maps the ringtone type codes 1, 2 and 4 used by setRingtone to display names for toasts; any
     * other value throws IllegalArgumentException, so callers must pass only those three.
     */
    private String getTypeName(int type) {
        int resId;

        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Switches for the context-menu entries and the toolbar share action; onCreateContextMenuItem
     * checks them when adding entries and onContextItemSelected checks them again before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Tints the shuffle button: the active color for SHUFFLE, the inactive color with the default
     * icon for SEQUENTIAL, and the inactive color for any other mode. The SHUFFLE case keeps
     * whatever icon is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib == null) {
            return;
        }

        int color;

        switch (mode) {
            case SEQUENTIAL:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, redraws,
     * persists and optionally toasts. The service's list is shuffled on its own only when there is
     * no local list or it lacks the local list's tracks; otherwise its order is left as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String hint) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // When switching to shuffle mode, immediately shuffle the list.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adp = trackList.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            }
        }

        Playlist audioServicePlaylist = null;

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;

            // When switching to shuffle mode and the audio service playlist
            // does not have the same tracks, shuffle the audio service playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !audioServicePlaylist.hasSameTracks(playlist) : true) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so the new mode is stored before currentShuffleMode next
        // reads it back.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (hint != null && hint.length() > 0) {
            showToast(hint);
        }
    }

    /**
     * Tints the repeat indicator: OFF shows the plain icon in the inactive color, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active color. The primary-color
     * filter set in ALL_TRACKS is replaced by the setColorFilter call after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv == null) {
            return;
        }

        int color;

        switch (mode) {
            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Unlike setShuffleMode, this pushes the mode to the service through setRepeatMode rather than
     * editing its playlist, then mirrors it onto the local playlist, the indicator and the
     * preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String hint) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (hint != null && hint.length() > 0) {
            showToast(hint);
        }
    }

    /**
     * Records the pending request, then asks the user to open the system write-settings screen.
     * Only the OK button leaves the pending fields set, for onActivityResult to pick up; Cancel,
     * back or a tap outside clears them.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        permissionRequest = type;
        permissionItem = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens this app's own entry in the write-settings
                                // screen.
                                intent.setData(Uri.parse("package:com.lorrerel.fahd_arif2020"));
                                startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                                break;
                            default:
                                permissionRequest = -1;
                                permissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionItem = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime check for this permission, so true is returned; from API
     * 23 on the answer comes from Settings.System.canWrite.
     */
    private boolean hasWriteSettings() {
        boolean hasWriteSettings = true;

        if (Build.VERSION.SDK_INT >= 23) {
            hasWriteSettings = Settings.System.canWrite(this);
        }

        return hasWriteSettings;
    }

    /**
     * Second step of the ringtone flow. Without WRITE_EXTERNAL_STORAGE it either shows a rationale
     * dialog first or asks at once, using the STORAGE_PERMISSION_* code as request code so
     * onRequestPermissionsResult can tell the three types apart; with the permission already
     * granted it calls setRingtone immediately and clears the pending fields.
     */
    private void requestStoragePermission(int type, int index) {
        permissionRequest = type;
        permissionItem = index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequest equals type here, set at the top of
                                        // the method, so both request paths use the same request
                                        // code.
                                        ActivityCompat.requestPermissions(Audio620592.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequest);
                                        break;
                                    default:
                                        permissionRequest = -1;
                                        permissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                permissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Codes 1, 2 and 3 become ringtone types 1, 2 and 4; any other code sets nothing but
            // still clears the pending state.
            switch (type) {
                case STORAGE_PERMISSION_RINGTONE:
                    setRingtone(index, 1);
                    break;
                case STORAGE_PERMISSION_NOTIFICATION_SOUND:
                    setRingtone(index, 2);
                    break;
                case STORAGE_PERMISSION_ALARM_SOUND:
                    setRingtone(index, 4);
                    break;
            }

            permissionRequest = -1;
            permissionItem = -1;
        }
    }

    /**
     * Uses the stored permissionItem, because the grant callback carries only the request code. An
     * empty grantResults array, as from an interrupted request, counts as denied. The pending
     * fields are cleared for every request code, including those passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItem, 1);
                }
                break;
            case STORAGE_PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItem, 2);
                }
                break;
            case STORAGE_PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequest = -1;
        permissionItem = -1;
    }

    /**
     * After the write-settings screen, the storage step resumes only if the permission is now
     * granted and a request is still pending; otherwise the pending request is dropped. The result
     * code is not checked, since hasWriteSettings gives the outcome directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_SETTING) {
            if (hasWriteSettings()) {
                if (permissionRequest != -1 && permissionItem != -1) {
                    requestStoragePermission(permissionRequest, permissionItem);
                }
            } else {
                permissionRequest = -1;
                permissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Computes the active and inactive tints and applies them to the control bar. Example: with no
     * toolbar theme and newSwatchColor -1, activeColor keeps its previous value and inactiveColor
     * becomes that same value. Both indicators get inactiveColor here even when a mode is on;
     * updateShuffleIndicator and updateRepeatIndicator apply the mode-specific tint.
     */
    private void applyColors(int newSwatchColor) {
        // Without an explicit color, take the accent color from the toolbar theme.
        if (newSwatchColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                newSwatchColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, toolbarThemeResId));
                // Setting this here lets the inactive button colors be
                // computed.
                activeColor = newSwatchColor;
            }
        } else {
            // Even if the color is explicitly set, setting this value
            // is used to compute the inactive button colors.
            activeColor = newSwatchColor;
        }

        // Inactive controls use the active color unless the toolbar theme gives one.
        inactiveColor = activeColor;

        // Looked up again because the first lookup only happens inside the -1 branch.
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.resolveTheme(this, toolbarThemeResId), activeColor);
        }

        ImageView playControl = (ImageView)findViewById(R.id.play);
        if (playControl != null) {
            playControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseControl = (ImageView)findViewById(R.id.pause);
        if (pauseControl != null) {
            pauseControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevControl = (ImageView)findViewById(R.id.prev);
        if (prevControl != null) {
            prevControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextControl = (ImageView)findViewById(R.id.next);
        if (nextControl != null) {
            nextControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Records the text in statusText even when the title view is absent, so later comparisons and
     * the saved instance state see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Builds the screen: inflates the control bar from its stub, wires the buttons, sets up the
     * track list, restores saved state, reads the auto-play extra, then either starts or waits on
     * a playlist load or builds the playlist directly from resources. Colors are applied last,
     * after every view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio620592_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of receiving a
            // new one from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();

            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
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

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        boolean hasTrackInfo = false;

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip remeasuring itself when adapter contents change.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // -1 marks the app name resource as not yet read.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        if (savedInstanceState != null) {
            // Restore dialog state.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A saved pending item means an info fetch was interrupted; it makes the playlist load
            // below use a max age of 0.
            if (pendingInfoItem != null) {
                hasTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            infoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Re-applying the saved title keeps an error or status message visible after
            // recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            refreshActionNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent names no track.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }

        // Reset on every creation, so auto-play after a new creation comes only from
        // autoPlayTrack.
        needsAutoPlay = false;

        // When the manager is already loading, as after a rotation mid-load, no new load is
        // started; playlistReceiver fills the playlist when the LOADED or EXPANDED broadcast
        // arrives.
        if (!Audio620592_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio620592_track_types,
                    R.array.Audio620592_track_files);

            if (playlistExpandable) {
                // Expandable playlists get the refresh menu item. The max age below is 24 * 60 *
                // 60 * 1000 = 86,400,000 ms, and a pending or visible track-info dialog passes 0
                // instead.
                refreshActionNeeded = true;
                // Reload the playlist if the saved copy is older than 24 hours.
                startPlaylistLoad(hasTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A playlist that needs no expansion is built synchronously from the four parallel
                // string arrays, without going through the manager.
                Playlist.Builder b = new Playlist.Builder(this);
                b.id = "Audio620592/playlist_1068087_841869_620592";
                b = b.withResources(this,
                        R.array.Audio620592_track_files,
                        R.array.Audio620592_track_titles,
                        R.array.Audio620592_track_descriptions,
                        R.array.Audio620592_track_types);
                b.expandMode = Playlist.ExpandMode.AUTOMATIC;
                b.shuffleMode = currentShuffleMode();
                b.repeatMode = currentRepeatMode();
                b.ownerClassName = getClass().getName();
                playlist = b.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio620592_track_types,
                        R.array.Audio620592_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            // Shows the spinner again if an expansion is still running.
            if (Audio620592_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        applyColors(-1);
    }

    private Playlist playlist;

    /**
     * Binds the playback and cache services and registers the four local receivers, each guarded
     * so repeated onStart calls do not bind or register twice, then refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.lorrerel.fahd_arif2020.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if needed; the connection arrives later, so
            // audioService stays null for the rest of this method.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound is set in cacheConnection's callback, which also starts the cache sync
            // task.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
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

        // Runs before the binding completes, so on a fresh start it shows the disabled state until
        // onServiceConnected refreshes the controls.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * sync task, unbinds both services and unregisters all receivers, nulling each so onStart
     * creates them again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio620592_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceConnected || serviceBinding) {
            unbindService(playbackConnection);

            serviceConnected = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Cleared so the next updatePlaybackUi and setTrackTitle look the views up again.
        titleView = null;
        seekBar = null;

        stopRefresh();
    }

    /**
     * Saves the scroll position and playback cursor on every pause, so restoreListPosition in
     * refreshList can return to them.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels an in-flight info task and drops the pending item and the service reference before
     * the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called during a configuration change before the activity is destroyed; marks that state in
     * configChanging.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back. The scroll offset is written only while the info
     * dialog is showing and its scroll view exists; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save dialog state.
        if (pendingInfoItem != null) {
            // Parcelled so a recreated activity can restart the interrupted fetch through
            // onPrepareDialog.
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingInfoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        // Check for valid dialog to save state.
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View v = infoView.findViewById(R.id.scrollview);
            if (v != null) {
                infoScrollY = v.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, infoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, infoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, infoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, infoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, infoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, infoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, infoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshActionNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Routes control-bar clicks by view id. Play hands the local playlist to the service and sends
     * its play action with the playlist's current index, 0 without a playlist; pause and stop send
     * their actions only when a service exists. Previous and next go to the service when it plays
     * our playlist, and otherwise only move the local cursor and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorrerel.fahd_arif2020.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", 0);

                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // isPlayingPlaylist guarantees audioService is non-null in this branch.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adp = trackList.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adp = trackList.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on and switches back to SEQUENTIAL.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Each click cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode repeatMode = currentRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620592_activity_title);
    }

    /**
     * True only when both the service and a local playlist exist and the service's playlist is the
     * same playlist as ours; most control updates and service commands are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * False for a null URL and for the URL that last failed, so that status page is not fetched
     * again.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty path; the path is mapped through getCachedPath
     * before the file is checked.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones (type 1) hasPhone. The service does the work and replies with the
     * broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtone(int position, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String setName = getTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, setName),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorrerel.fahd_arif2020.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorrerel.fahd_arif2020.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lorrerel.fahd_arif2020.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getTypeName throws for any code other than 1, 2 and 4, so only those three may reach
            // this method.
            String setName = getTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, setName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * In the track menu, the item id carries the track position and the group id selects the
     * action (see onCreateContextMenuItem). An item id of -1 is not a track entry and goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int which = item.getItemId();

        if (which == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case 1: // Ringtone.
                if (showRingtoneOption) {
                    // Ringtone, notification and alarm all follow the same path: without
                    // write-settings permission the user goes to the settings screen first, and
                    // onActivityResult then continues with the storage step.
                    if (hasWriteSettings()) {
                        requestStoragePermission(STORAGE_PERMISSION_RINGTONE, which);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_RINGTONE, which);
                    }
                }
                break;
            case 2: // Notification sound.
                if (showNotificationOption) {
                    if (hasWriteSettings()) {
                        requestStoragePermission(STORAGE_PERMISSION_NOTIFICATION_SOUND, which);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_NOTIFICATION_SOUND, which);
                    }
                }
                break;
            case 3: // Alarm sound.
                if (showAlarmOption) {
                    if (hasWriteSettings()) {
                        requestStoragePermission(STORAGE_PERMISSION_ALARM_SOUND, which);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_ALARM_SOUND, which);
                    }
                }
                break;
            case 4: { // Share.
                if (showShareOption) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(which);
                        if (selected != null) {
                            // The share text describes the selected row, not the playing track;
                            // the app-name fallback applies only when the built text is empty.
                            String title = nowPlayingText(selected);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }
            case 6: // Show track info.
                if (playlist != null) {
                    // onPrepareDialog reads pendingInfoItem when the progress dialog is shown and
                    // starts the matching metadata task.
                    AudioItem selected = playlist.getItem(which);
                    if (selected != null) {
                        // Save the item and show the progress dialog so we can
                        // mess with it from the main thread.
                        pendingInfoItem = selected;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }

                break;
            case 11: { // Download track and play it when done.
                if (playlist != null) {
                    AudioItem itemToDownload = playlist.getItem(which);
                    // Only downloadable, non-stream items are downloaded; any other item is
                    // ignored without a message.
                    if (itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.source.isLiveStream()) {
                        // Two separate RequestCodes values keep the auto-play and playlist-load
                        // PendingIntents distinct, since PendingIntents for the same component
                        // that differ only in extras are matched as the same one.
                        int requestCode = RequestCodes.next();

                        Playlist downloadingPlaylist = playlist;
                        String track = itemToDownload.title;
                        // The auto-play intent carries the track index, the playlist id, the
                        // manager's key prefix, the title when present, and a PendingIntent that
                        // reloads the saved playlist JSON.
                        Intent autoplayIntent = new Intent("com.lorrerel.fahd_arif2020.audio.action.PLAY", null, this,
                                AudioService.class);
                        autoplayIntent.putExtra("com.lorrerel.fahd_arif2020.extra.TRACK_INDEX", which);
                        autoplayIntent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", 0);

                        if (downloadingPlaylist != null) {
                            autoplayIntent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYLIST_ID",
                                    downloadingPlaylist.id);
                        }

                        autoplayIntent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio620592_PlaylistManager.getKeyPrefix());

                        if (track != null && !track.isEmpty()) {
                            autoplayIntent.putExtra("com.lorrerel.fahd_arif2020.extra.TITLE", track);
                        }

                        Intent playlistLoadIntent = Audio620592_PlaylistManager.createLoadIntent(this,
                                "Audio620592_playlist.json");
                        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(),
                                playlistLoadIntent,
                                0);
                        autoplayIntent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYLIST_LOAD_INTENT",
                                playlistLoadPendingIntent);

                        PendingIntent autoplayPendingIntent =
                                PendingIntent.getService(this, requestCode, autoplayIntent, 0);

                        if (autoplayPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // requested through an intent, and startService creates the cache
                            // service if it is not running.
                            if (cacheService != null) {
                                cacheService.download(itemToDownload.uri, false, true, autoplayPendingIntent);
                            } else {
                                Intent intent = new Intent("com.lorrerel.fahd_arif2020.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI", itemToDownload.uri);
                                intent.putExtra("com.lorrerel.fahd_arif2020.extra.AUTOPLAY", true);
                                intent.putExtra("com.lorrerel.fahd_arif2020.extra.AUTOPLAY_INTENT",
                                        autoplayPendingIntent);
                                startService(intent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: { // Download.
                if (playlist != null) {
                    AudioItem itemToDownload = playlist.getItem(which);
                    if (itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.source.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.lorrerel.fahd_arif2020.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI", itemToDownload.uri);
                            intent.putExtra("com.lorrerel.fahd_arif2020.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(itemToDownload.uri);
                        }
                    }
                }
                break;
            }
            case 13: { // Cancel download.
                // Cancelling needs the bound service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem itemToCancel = playlist.getItem(which);
                    if (itemToCancel != null) {
                        cacheService.cancelDownload(itemToCancel.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: // Play.
                playTrack(which);

                eventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause.
                // Pause and stop act only when the service plays our playlist and the row is
                // playable, and they reset startIndex and autoStart before sending the action.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(which)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // Stop.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(which)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: { // Restart audio.
                if (audioService != null && playlist != null) {
                    boolean setRestarted = false;

                    // When the row belongs to our playing playlist and is playable, the service
                    // seeks to 0 and the cached progress is reset; otherwise only the cached
                    // progress is reset, and only with a bound cache service. The list is redrawn
                    // only if something was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(which)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(which), 0);
                        }
                        setRestarted = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(which), 0);
                        setRestarted = true;
                    }

                    if (setRestarted) {
                        RecyclerView.Adapter adp = trackList.getAdapter();
                        if (adp != null) {
                            adp.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            case 19: // Delete cached file.
                if (playlist != null) {
                    AudioItem itemToDelete = playlist.getItem(which);
                    if (itemToDelete != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.lorrerel.fahd_arif2020.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI", itemToDelete.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(itemToDelete.uri);
                        }
                    }
                }
                break;
            default:
                // Any other group id goes to the superclass, whose result is returned.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Adds the entries for one row, each with the row position as item id and the action as group
     * id, which onContextItemSelected reads back. A missing playlist or invalid position leaves
     * the menu empty, and the track-info entry is added only when the row's item exists.
     */
    @Override
    public void onCreateContextMenuItem(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also depends on hasPhone, matching the check in setRingtone.
        if (showRingtoneOption && hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor to index, then, only when the adapter has that item and a service
     * exists, hands the playlist to the service and sends its play action with the index. If the
     * service is not connected, the same intent is also used to bind, and onServiceConnected
     * refreshes the controls; otherwise they are refreshed now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        TrackListAdapter adp = (TrackListAdapter)trackList.getAdapter();
        if (adp != null) {
            item = adp.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorrerel.fahd_arif2020.extra.TRACK_INDEX", index);

            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            titleView = null;

            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The mode preferences live in a named file reachable from any context of the app, separate
     * from the per-activity getPreferences file used for the list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
    }

    /**
     * A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException; a missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * A stored or default mode from preferences always wins; the playlist, the service and finally
     * SEQUENTIAL are consulted only when no preferences object is returned.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same rules as savedShuffleMode, with OFF as the value for a missing key.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Same fallback order as currentShuffleMode, ending in OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (currentPosition == RecyclerView.NO_POSITION) {
            currentPosition = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, currentPosition);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                    editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the stored row, 0 if none was saved; of the stored values only the list position
     * is read back here.
     */
    private void restoreListPosition() {
        int position = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            position = prefs.getInt(LIST_INDEX_KEY, position);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. A pending auto-play runs only when the service is stopped, or is
     * paused on a different playlist. autoPlayTrack is cleared either way. needsAutoPlay is
     * cleared whenever either auto-play branch was taken.
     */
    private void refreshList() {
        if (trackList == null) {
            return;
        }

        // The adapter is created once with this activity as its click and context-menu listener;
        // later calls only swap its playlist.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new TrackListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio620592));
        } else {
            TrackListAdapter adp = (TrackListAdapter)trackList.getAdapter();
            if (adp != null) {
                adp.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

            // Example: a service paused on our own playlist is left alone, while a stopped
            // service, or one paused on another playlist, is given the requested track.
            if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else if (needsAutoPlay) {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                playTrack(0);
            }
        } else {
            return;
        }

        needsAutoPlay = false;
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. A service with no playlist
     * simply receives it; a service on a different playlist altogether keeps its own and nothing
     * changes; a differing version of the same playlist passes its current track on. In the last
     * two handoff cases the new playlist also takes the service's playback state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Ensure this is really random if need be.
                Playlist.checkState();

                // Callers assign the playlist field before calling, so this compares the service's
                // list with the new one.
                if (!servicePlaylist.isEquivalent(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the current track and set it.
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only when it points at the item the
                    // service is actually on; otherwise the current item is looked up in the new
                    // playlist, first as an item and then by URI, and a result of -1 leaves the
                    // new cursor unchanged.
                    if (index == -1
                            || !AudioItem.areSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = newPlaylist.indexOf(track);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private PendingConnection pendingConnection;

    /**
     * Display rotation read in onCreate; -1 until then or when no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Ids for the showDialog mechanism: 2 is the info dialog and 3 the progress dialog shown while
     * info loads.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Bundle keys for onSaveInstanceState and onCreate, followed by the intent extra keys for
     * auto-play and notification launches.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";
    private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    // Shared preference names.
    private static final String SHARED_PREF_KEY = "com.lorrerel.fahd_arif2020.AudioActivity";

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Keys in the per-activity preferences written by saveListPosition.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    // Local broadcasts we receive.
    static final String BROADCAST_STATE_CHANGED = "com.lorrerel.fahd_arif2020.broadcast.STATE_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.lorrerel.fahd_arif2020.broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.lorrerel.fahd_arif2020.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.lorrerel.fahd_arif2020.broadcast.POSITION_CHANGED";
    static final String BROADCAST_ERROR = "com.lorrerel.fahd_arif2020.broadcast.ERROR";

    /**
     * Replaced in onStart with the type read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorrerel.fahd_arif2020.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lorrerel.fahd_arif2020.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED both adopt the manager's current
     * playlist with the saved modes, sync it to the service and redraw; LOADED also saves it and
     * starts the blink if paused, while EXPANDED stops the spinner. NOT_LOADED starts an
     * expansion, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced: true when the service has no playlist or
                // holds the previous version of ours, in which case the service is switched to the
                // new object below.
                boolean switchPlayer = (audioService != null
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(
                        playlist)));
                // Modes come from preferences, not from the loaded playlist, so the user's last
                // choice overrides what the stored playlist carried.
                Playlist.RepeatMode repeat = currentRepeatMode();

                Playlist.ShuffleMode shuffle = currentShuffleMode();

                Playlist loadedPlaylist = Audio620592_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // Writes the adopted playlist back through the manager with the current modes.
                    savePlaylist();

                    if (switchPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if ((isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean switchPlayer = (audioService != null
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(
                        playlist)));
                Playlist.RepeatMode repeat = currentRepeatMode();
                Playlist.ShuffleMode shuffle = currentShuffleMode();

                Playlist expandedPlaylist = Audio620592_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if (switchPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefresh();
            } else if ("com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.lorrerel.fahd_arif2020.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Publishes the playlist to the manager's static slot before starting the SAVE action, the
     * same order expandPlaylist uses before EXPAND.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.lorrerel.fahd_arif2020.Audio620592.PlaylistManager.action.SAVE", null,
                this, Audio620592_PlaylistManager.class);
        saveIntent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME", "Audio620592_playlist.json");
        Audio620592_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts into the control bar, but ignores every broadcast while the
     * service is playing some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.STATE");
                intent.getIntExtra("com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to hold a PlaybackState name; a missing extra makes it
                // throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing already shows the pause button and resets the time to 0:00 before
                    // playback actually starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    // Stopped also blanks the title unless it already shows no_track, and looks
                    // the seek bar up again in case onStop cleared it.
                    case Stopped: // Clear controls.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayControls(true);
                        stopBlink();
                        break;
                    // Paused keeps the position and time and starts the blinking clock.
                    case Paused:
                        updatePlayControls(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adp = trackList.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.lorrerel.fahd_arif2020.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String newTitle = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped, unless the title already shows no_track, matching the Stopped case
                // above.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newTitle = "";
                        }
                    }
                }

                setTrackTitle(newTitle);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Creates the two managed dialogs once; onPrepareDialog fills them on every showDialog. The
     * info dialog clears showingTrackInfo when closed, and cancelling the progress dialog cancels
     * the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in infoView so updateTrackInfoText and onSaveInstanceState can reach its
                // child views.
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Fills the info fields for a live stream. With metadata, the title becomes the item title, a
     * blank line and the song title, or just the item title when the song title is empty, and the
     * status text lists online or offline, current and unique listeners, peak, maximum and
     * bitrate, one per line; artist, album and year are cleared either way.
     */
    private void setStreamTrackInfo(AudioItem item, MediaInfo metadata) {
        String status;

        // Compared by reference with MediaInfo.empty(), the value passed when the status page is
        // skipped; that case shows only the item title and description.
        if (metadata != null && metadata != MediaInfo.empty()) {
            String newline = System.getProperty("line.separator");
            infoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            status = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            infoTitle = item.title;
            status = "";
        }

        infoShoutcast = status;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap to the handler's thread, where
     * the progress dialog is removed, the stream fields are filled and the info dialog opens
     * scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final MediaInfo metadata) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setStreamTrackInfo(item, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the pending info request; the loaded fields stay.
     */
    void resetTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * A fresh info dialog opens at the top.
     */
    void prepareTrackInfoDialog() {
        infoScrollY = 0;
    }

    /**
     * Pushes the info fields into the open info dialog. Before the dialog is shown, it does
     * nothing, and showDialog fills the views through onPrepareDialog.
     */
    void updateTrackInfoText() {
        if (!showingTrackInfo || infoView == null) {
            return;
        }

        // A null or empty title shows track_has_no_title instead.
        TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle :
                    getString(R.string.track_has_no_title));
        }

        // Each optional field owns a heading, a separator line and a text view; all three are
        // shown together when the field is non-empty and all hidden otherwise.
        View artistHeading = infoView.findViewById(R.id.artist_heading);
        View artistLine = infoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);

        if (infoArtist != null && infoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }

            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }

            if (artistText != null) {
                artistText.setText(infoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }

            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }

            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        View albumHeading = infoView.findViewById(R.id.album_heading);
        View albumLine = infoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)infoView.findViewById(R.id.album_text);

        if (infoAlbum != null && infoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }

            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }

            if (albumText != null) {
                albumText.setText(infoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }

            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }

            if (albumText != null) {
                albumText.setVisibility(View.GONE);
            }
        }

        View yearHeading = infoView.findViewById(R.id.year_heading);
        View yearLine = infoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)infoView.findViewById(R.id.year_text);

        if (infoYear != null && infoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }

            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }

            if (yearText != null) {
                yearText.setText(infoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }

            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }

            if (yearText != null) {
                yearText.setVisibility(View.GONE);
            }
        }

        View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);

        if (infoShoutcast != null && infoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }

            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }

            if (shoutcastText != null) {
                shoutcastText.setText(infoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }

            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }

            if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
            }
        }

        View descriptionHeading = infoView.findViewById(R.id.description_heading);
        View descriptionLine = infoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);

        if (infoDescription != null && infoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }

            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }

            if (descriptionText != null) {
                descriptionText.setText(infoDescription);
                descriptionText.setVisibility(View.VISIBLE);

                final ScrollView scroll = (ScrollView)infoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    // The scroll is posted so it runs after the new text has been laid out;
                    // scrolling before layout would be clamped to the old content height.
                    scroll.post(new Runnable() {
                        @Override
                        public final void run() {
                            scroll.scrollTo(0, infoScrollY);
                        }
                    });
                }
            }
        } else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }

            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }

            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Runs on each showDialog after onCreateDialog, so the reused dialog always shows
                // the latest fields.
                updateTrackInfoText();

                break;
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = pendingInfoItem;

                // After a recreate there may be no pending item. The dialog is then removed in a
                // posted runnable, with an error toast, rather than in the middle of being prepared.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio620592TrackInfoErrorRunnable(this));
                    }

                    break;
                }

                // Live streams are handled by StreamInfoTask with a callback bound to this
                // activity and the item, instead of reading tags from a file.
                if (item.source.isLiveStream()) {
                    // Only fetch the status page if it is not the one that last failed.
                    if (isNewHtml(item.uri)) {
                        pendingInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio620592StreamInfoCallback(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        // Just show the last computed info.
                        showTrackInfo(item, MediaInfo.empty());
                    }

                    break;
                }

                pendingInfoItem = item;
                // Shared by the asset and URL tasks. A null result still opens the dialog with the
                // item's title and empty artist, album and year; the title from the tags is used
                // only when it is non-empty.
                ResultCallback listener = new ResultCallback() {
                    @Override
                    public void onResult(TrackMetadata info) {
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);

                        infoTitle = info != null && info.title != null && info.title.length() > 0
                                ? info.title : item.title;
                        infoAlbum = info != null ? info.album : "";
                        infoArtist = info != null ? info.artist : "";
                        infoYear = info != null ? info.year : "";
                        infoShoutcast = "";
                        infoDescription = item.description;
                        infoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_SHOW_TRACK_INFO);
                    }
                };

                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    infoTask = assetTask;

                    try {
                        String url = item.uri;
                        // Assets are opened relative to the playlist folder. Example: folder music
                        // and uri a.mp3 open music/a.mp3; a null or empty folder opens a.mp3
                        // itself.
                        String dir = playlist != null ? playlist.folder : null;
                        String fileName = url;

                        if (dir != null && !"".equals(dir)) {
                            fileName = dir + "/" + url;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;

                        if (handler != null) {
                            handler.post(new Audio620592TrackInfoRunnable(this, item));
                        }
                    }
                } else {
                    UrlMetadataTask task = new UrlMetadataTask(listener);
                    infoTask = task;
                    task.execute(new String[]{item.uri});
                }

                break;
        }
    }

    /**
     * Inflates the list menu, forces the share action into the toolbar or removes it, and keeps
     * the refresh item only when refreshActionNeeded; a spinner requested before the menu existed
     * is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (currentRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set override are consumed here; the shuffle items, and the repeat items while
     * there is no playlist, are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean override = false;
        int id = item.getItemId();

        switch (id) {
            // Shows the no_current_track toast whenever this item is chosen.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                override = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                override = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    override = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    override = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    override = true;
                }
                break;
            // Refresh saves the scroll position first, then expands the playlist again from
            // resources with the spinner running.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                override = true;

                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text wrapped in listening_to,
                // skipped when it equals no_track, plus the URI of a URL item; without a service
                // track it uses the local cursor's item, and as a last resort the app name.
                String title = "";

                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                    } else {
                        title = "";
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }

                        title += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = nowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);

                override = true;
                break;
        }

        if (!override) {
            override = super.onOptionsItemSelected(item);
        }

        return override;
    }

    /**
     * A swatch of -1 means none: the bar keeps its background, but applyColors still runs with the
     * default color, and a default of -1 makes it fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int newSwatchColor, int defaultColor) {
        if (newSwatchColor != -1) {
            toolbarColor = newSwatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(defaultColor);
    }

    /**
     * On returning to a stopped activity with an expandable playlist, an EXPANDED status expands
     * it again and a SAVED status reloads it with a max age of 86,400,000 ms; any other status
     * starts nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio620592_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * The bound cache service and its flag, both set in cacheConnection; cacheSyncTask is the
     * running reconciliation pass, cancelled in onStop and replaced on every connection.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private Audio620592.CacheSyncTask cacheSyncTask;

    /**
     * Background pass that brings the cache service's per-track records in line with the files on
     * disk and with what the playback service is doing. It reads the activity's fields through
     * activity, which must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio620592 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean update = false;

            // Nothing is changed without both a playlist and a bound cache service, and the result
            // stays false. storageAvailable and downloadAllowed are read once per pass.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkPolicy.isCacheAllowed();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item makes isCurrent
                    // false for every row.
                    AudioItem serviceItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String id = item.uri;
                        boolean isCurrent = item.isSameAs(serviceItem);

                        // Pinned items lose their saved mark when storage is unavailable or the
                        // file is gone; unpinned DOWNLOADED items become saved when the file
                        // exists and are reset to NONE otherwise.
                        if (activity.cacheService.isTracked(id)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(id);
                            if (cacheItem.pinned) {
                                if (!(storageAvailable && activity.cacheFileExists(cacheItem.path))) {
                                    activity.cacheService.setSaved(id, false);
                                    update = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.cacheFileExists(cacheItem.path)) {
                                    activity.cacheService.setSaved(id, true);
                                } else {
                                    activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                }

                                update = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;

                            // Queued downloads resume only when downloads are allowed; a PLAYING
                            // or STREAMING mark on anything but the service's current track
                            // becomes STOPPED.
                            if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                    && (!isPlaylist || !isCurrent)) {
                                activity.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                update = true;
                            }
                        }

                        // The current track gets STREAMING or PLAYING while the service plays,
                        // PAUSED while it is paused, and is left alone in any other state.
                        if (isPlaylist && isCurrent) {
                            AudioCacheService service;
                            CacheItem.CacheState newState;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                service = activity.cacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }

                            service.setStatus(id, newState);
                            update = true;
                        }
                    }
                } else {
                    // Without a playback service only the file reconciliation runs; a pinned item
                    // whose file is present is skipped without counting as a change.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String id = item.uri;

                        if (activity.cacheService.isTracked(id)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(id);
                            if (cacheItem.pinned) {
                                if (storageAvailable && activity.cacheFileExists(cacheItem.path)) {
                                    continue;
                                }

                                activity.cacheService.setSaved(id, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (storageAvailable && activity.cacheFileExists(cacheItem.path)) {
                                    activity.cacheService.setSaved(id, true);
                                } else {
                                    activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                }
                            }

                            update = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return update;
        }

        /**
         * Redraws the list only if the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean update = (Boolean)result;
            if (!isCancelled() && update && activity.trackList != null) {
                RecyclerView.Adapter adp = activity.trackList.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect it selects audio_cache.dat as the active cache, calls mergeAndDeleteCache with
     * this activity's own cache file, and restarts the sync task, cancelling any earlier one
     * first.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.setActiveCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio620592_cache.dat");
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio620592.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so the next onStart binds again; cacheService keeps its last
            // reference.
            cacheBound = false;
            pendingConnection = null;
        }
    };
}
