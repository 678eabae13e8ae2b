/*
 * Drives a screen that lists the tracks of one playlist and controls playback through a bound
 * AudioService, with AudioCacheService tracking downloads and Audio620588_PlaylistManager loading,
 * expanding and saving the list in the background. onCreate either builds the browse playlist
 * directly from resource arrays or asks the manager to load or expand it, and
 * PlaylistManagerReceiver adopts the result through mergePlaylist and refreshAdapter. onStart
 * binds both services and registers four local broadcast receivers, and onStop saves the list,
 * unbinds and unregisters, so the two must stay paired. The browse playlist may differ from the
 * list the service plays, and isPlayingCurrentPlaylist decides whether controls, the seek bar and
 * service broadcasts act on playback or only on the browse list. Ringtone actions pass through
 * write-settings and storage permission checks, and track info is fetched by background tasks
 * while numbered dialogs show progress and then the result.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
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

import com.lorrerel.fahd_arif2020.AudioService.PlaybackState;
import com.lorrerel.fahd_arif2020.CacheItem.CacheState;
import com.lorrerel.fahd_arif2020.Playlist.AdvanceReason;
import com.lorrerel.fahd_arif2020.Playlist.Builder;
import com.lorrerel.fahd_arif2020.Playlist.RepeatMode;
import com.lorrerel.fahd_arif2020.Playlist.ShuffleMode;
import com.lorrerel.fahd_arif2020.TrackListAdapter.TrackClickListener;
import com.lorrerel.fahd_arif2020.TrackListAdapter.ContextMenuListener;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click, track-click and context-menu listener interfaces itself, so onCreate
 * registers this activity on each control button and refreshAdapter passes it to TrackListAdapter
 * for row taps and long-press menus.
 */
public class Audio620588 extends AndromoActivity
        implements View.OnClickListener, TrackClickListener, ContextMenuListener {

    /**
     * Id given to every playlist this class builds, in onCreate and in expandPlaylist, so that a
     * list loaded later from file can be matched with the one the service already holds.
     */
    private static final String PLAYLIST_ID = "Audio620588/playlist_1068087_841869_620588";
    /**
     * File name the playlist manager loads from and saves to; the same name goes into the load,
     * expand and save intents and into the reload PendingIntent used by download-and-play, so all
     * of them must agree.
     */
    private static final String PLAYLIST_FILENAME = "Audio620588_playlist.json";
    /**
     * Per-screen cache file that cacheConnection merges into the shared active cache and then
     * deletes as soon as the cache service is bound.
     */
    private static final String CACHE_FILENAME = "Audio620588_cache.dat";
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Resource id of the app name, -1 until onCreate resolves it through AppInfo; share texts fall
     * back to this name when nothing better describes the track.
     */
    int appNameRes = -1;
    /**
     * A Handler built with no arguments attaches to the looper of the thread creating the
     * activity, the main thread, so Runnables posted by showTrackInfo and onPrepareDialog can
     * touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private boolean retainingConfig;
    // This is the playlist used to browse the list
    // It may or may not match the playlist playing in the audio service
    private Playlist playlist;
    private PendingConnection playlistLoader;
    private int displayRotation = -1;
    /**
     * Ringtone type code (1 ringtone, 2 notification, 3 alarm) and row position parked while a
     * permission dialog or the write-settings screen is open, because the permission callbacks
     * only return a request code; -1 means nothing is pending, and both are reset once the request
     * completes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int autoPlayTrack = -1;    // Track index to play after loading list
    /**
     * Set false in onCreate; when true, refreshAdapter or onServiceConnected plays track 0 and
     * then clears it.
     */
    private boolean autoPlayFirst;
    // Whether the playlist can be expanded at runtime
    private boolean playlistExpandable;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * One Toast reused by showToast so a new message replaces the text of the shown one instead of
     * queuing a second toast behind it.
     */
    private Toast toast;
    private AudioService audioService;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; saved in the instance state, and compared with the
     * no-track string before the service's now-playing text or a stop is allowed to overwrite the
     * title.
     */
    private String statusText;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background task that reconciles cache entries with the playlist; a new one is started on
     * each cache connection after cancelling the old one, and onStop cancels it.
     */
    private CacheUpdateTask cacheTask;
    private View trackInfoView;
    /**
     * The refresh menu item, null until onCreateOptionsMenu keeps it; startRefreshAnimation can
     * only swap in the progress view while this is set.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was requested before the menu existed, so
     * onCreateOptionsMenu starts it later; it is saved in the instance state so a recreated
     * activity still shows the progress.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only then.
     */
    private boolean refreshNeeded;
    /**
     * Initial value stays only until applyThemeColors assigns a theme or swatch color; play,
     * pause, prev, next, the time and title texts and an active shuffle or repeat indicator are
     * drawn with it.
     */
    private int accentColor = -1 ^ (1 << 29);
    /**
     * Color for inactive shuffle and repeat indicators; applyThemeColors derives it from
     * accentColor and the toolbar theme.
     */
    private int tintColor = -1 ^ (1 << 29);
    /**
     * serviceBound turns true in onServiceConnected; serviceBindRequested marks a bindService call
     * whose connection may not have arrived yet, so onStart does not bind twice and onStop still
     * unbinds a request that is not yet connected.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Each flag gates one context menu entry in onCreateContextMenuItem and its handling in
     * onContextItemSelected; a cleared flag hides the entry and ignores the action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Texts shown by the track info dialog (dialog 2); all are written to the instance state and
     * read back in onCreate so a recreated activity shows the same content and scroll offset.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; updateTrackInfoText
     * writes into the dialog views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched and the task fetching it; the item is parcelled into the
     * saved state, and the task is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    AudioItem pendingItem;
    InfoLoaderTask pendingTask;
    /**
     * Uri of a stream whose info page was already tried; isNewHtml compares against it so
     * onPrepareDialog does not query that stream again and shows empty info instead. volatile
     * makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    // Controls on the main screen
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private boolean shareActionVisible = true;
    private boolean titleBlinkOn;
    /**
     * Each tick flips the current-time view between visible and invisible, making the time blink;
     * it is started while the browse list is paused in the service, and stopTitleBlink stops it
     * and leaves the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Runnable for BlinkTimer
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Polls the service once per second while it plays: each run moves the seek bar and time text
     * to the current position, then reposts itself only if the service is still playing, so the
     * loop ends by itself on pause or stop. A position of -1 means nothing is loaded and the text
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            final AudioService as = audioService;
            if (as == null) {
                return;
            }
            if (seekBar != null) {
                int pos = as.getPosition();
                if (pos != -1) {  // pos is playing position, -1 if not playing
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            } else {
                // The seekbar may not exist because we are on a different screen now
            }
        }
    };

    /**
     * Builds share text from the title and, in brackets, whichever of album, artist and year are
     * non-empty, joined by commas, then appends the uri for URL items; with no title only the uri
     * is used. Example: title Song, no album, artist Band, year 1999 gives "Song (Band, 1999)",
     * which is then placed into the listening_to string.
     */
    private String describeTrack(final AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String extra = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasExtra = (extra != null && extra.length() > 0);
                if (hasAlbum || hasArtist || hasExtra) {
                    desc = title + " (";
                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                        }
                        if (hasExtra) {
                            desc += ", " + extra;
                        }
                    } else if (hasArtist) {
                        desc += artist;
                        if (hasExtra) {
                            desc += ", " + extra;
                        }
                    } else if (hasExtra) {
                        desc += extra;
                    }
                    desc += ")";
                } else {
                    desc = title;
                }
                // URL items also carry their address so the shared text points at the stream
                // itself, separated from the title part by one space.
                if (item.isUrl()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        // The result is wrapped in listening_to even when desc stays empty, so callers receive at
        // least the template text.
        return getString(R.string.listening_to, desc);
    }

    /**
     * Storage-permission step of the ringtone flow: if WRITE_EXTERNAL_STORAGE is granted the sound
     * is set at once, otherwise the permission is requested with the type (1, 2 or 3) as request
     * code, after a rationale dialog when the platform advises one. The type and position go into
     * the pending fields because onRequestPermissionsResult only gets the request code back.
     */
    private void setRingtoneWithPermission(final int type, final int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        // Check to see if we already have the permission and if yes, use it.
        int hasStorageAccess = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasStorageAccess != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // We need to explain why we need this permission

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog routes both buttons to this one listener, so
                                // the which argument tells OK from Cancel; OK requests the
                                // permission with the parked code, anything else drops the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(Audio620588.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or an outside tap dismisses the rationale dialog without a
                                // button, so the pending request is dropped here too.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Request the permission. The result will be received
                // in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // Nothing more happens in this call; if the permission is granted,
            // onRequestPermissionsResult sets the sound with the parked position.
            return;
        }

        // Maps the request type to the RingtoneManager type; any other value sets nothing but
        // still clears the pending request below.
        switch (type) {
            case 1:
                setRingtoneForTrack(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForTrack(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read PLAYLIST_FILENAME, passing maxAge in milliseconds;
     * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver answers the latter by building the list with expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        // Load previously saved playlist from file
        Intent pintent = new Intent("com.lorrerel.fahd_arif2020.Audio620588.PlaylistManager.action.LOAD",
                null,
                this,
                Audio620588_PlaylistManager.class
        );
        pintent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        pintent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(pintent);
    }

    /**
     * Receives fetched metadata, possibly from a callback off the UI thread, and posts the work to
     * the handler so dialogs and fields are touched on the main thread. It closes progress dialog
     * 3, fills the track* fields and opens dialog 2, whose onPrepareDialog copies the fields into
     * its views.
     */
    void showTrackInfo(final AudioItem item, final MediaInfo data) {
        // The dialog is updated on the UI thread
        pendingItem = null;
        pendingTask = null;

        // pendingItem and pendingTask are cleared before posting, so cancelling dialog 3 after
        // this point no longer cancels a task.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Close the progress dialog
                    removeDialog(3);
                    String nl = System.getProperty("line.separator");
                    String shoutcast = "";
                    // MediaInfo.empty() is compared by identity as the "no data" marker; only the
                    // title is shown then.
                    if (data == null || data == MediaInfo.empty()) {
                        trackTitle = item.title;
                        shoutcast = "";
                    } else {
                        // A stream's current song, when present, goes under the item title after a
                        // blank line: title Radio with song Tune gives Radio, two line separators,
                        // then Tune. Otherwise the plain item title is used.
                        trackTitle = (data.getSongTitle().length() > 0 ? (item.title + nl + nl + data.getSongTitle()) : item.title);
                        // Builds five lines: online or offline status (a streamStatus of 0 reads
                        // as offline), current and unique listeners, peak, maximum and bitrate.
                        shoutcast = getString(data.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, data.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, data.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, data.bitrate);
                    }
                    // Set item values
                    trackArtist = "";
                    // Artist, album and year are emptied here, so updateTrackInfoText hides those
                    // three sections for info shown through this method; only title, stream
                    // section and description can appear.
                    trackAlbum = "";
                    trackYear = "";
                    trackShoutcast = shoutcast;
                    trackDescription = item.description;
                    // A fresh result starts scrolled to the top; the saved offset is used only
                    // when the dialog is rebuilt after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Show the track info dialog
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the browse list and the service's list, updates the
     * indicator, saves the mode under PLAYLIST_MODE and toasts the message when one is given.
     * Shuffling reorders the browse list, so the adapter is told its whole data set changed.
     */
    private void setShuffleMode(ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no browse list or it has
                // different tracks.
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    // onServiceConnected can make the browse list and the service list the same
                    // object, which was just shuffled above; the hasSameTracks test keeps such a
                    // list from being shuffled a second time.
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Save preference
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit stores the value before returning; getShuffleMode reads the mode back
                // from these preferences on every call, so the stored value is the one the toggle
                // button and menu see next.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Update shuffle button to match shuffle mode
    private void updateShuffleIndicator(ShuffleMode mode) {
        // Shuffle on keeps the current icon and colors it with accentColor; every other mode
        // restores the plain shuffle icon with tintColor.
        ImageButton modeButton;
        modeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (modeButton != null) {
            switch (mode) {
                case SHUFFLE:
                    modeButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode, while the browse list gets its field set
     * directly. The mode is saved under REPEAT_MODE, which getRepeatMode consults before any
     * playlist or service value.
     */
    private void setRepeatMode(RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Save preference
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Update repeat button to match repeat mode
    private void updateRepeatIndicator(RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF share the plain icon and
        // differ only in color, accent for ALL_TRACKS and tint for OFF. For ALL_TRACKS the SRC_IN
        // accent filter set last is the one that stays.
        ImageView modeButton;
        modeButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (modeButton != null) {
            switch (mode) {
                case ALL_TRACKS:
                    modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    modeButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    modeButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Builds an OK/Cancel dialog whose two buttons share okAction, so callers switch on the button
     * id; cancelAction covers dismissal by back or an outside tap, which fires neither button.
     */
    private void showConfirmDialog(final String message, DialogInterface.OnClickListener okAction, DialogInterface.OnCancelListener cancelAction) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okAction)
                .setNegativeButton(android.R.string.cancel, okAction)
                .setOnCancelListener(cancelAction)
                .create()
                .show();
    }

    /**
     * Shows pause only when playing is true and the service holds the browse list, otherwise play,
     * so a service playing another list leaves play visible on this screen. Each button is looked
     * up on demand while its field is still null.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri counts as already tried.
     */
    private boolean isNewHtml(final String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Explains the need and then opens the system write-settings screen for this package with
     * request code 50; onActivityResult checks canWriteSettings again and, if granted, resumes
     * through setRingtoneWithPermission with the parked type and position. Cancel or dismissal
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        // show explanation
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Configure settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorrerel.fahd_arif2020"));
                                startActivityForResult(intent, 50);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Null and empty messages are ignored, so callers may pass an optional message unchecked.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 asks for the foreground color of the toolbar theme; any other value becomes
     * the accent directly. tintColor starts equal to the accent and becomes the theme's secondary
     * control color when a toolbar theme exists. Buttons, time and title texts get the accent, the
     * shuffle and repeat indicators the tint, and views that are absent are skipped.
     */
    private void applyThemeColors(final int color) {
        // Adjust accent color
        if (color == -1) {
            int toolbarStyleRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyleRes != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, toolbarStyleRes));
            }
        } else {
            accentColor = color;
        }

        tintColor = accentColor;
        int toolbarStyleRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleRes != 0) {
            tintColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.resolveTheme(this, toolbarStyleRes), accentColor);
        }

        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the position
     * is valid, that the track is not a live stream and, for ringtones, that the device has
     * telephony; each failure shows a long toast. When all pass, SetRingtoneService gets the item,
     * the playlist folder and the type, and answers with the broadcasts SetRingtoneReceiver is
     * registered for.
     */
    private void setRingtoneForTrack(int position, int type) {
        AudioItem item = null;
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item != null) {
            if (item.source.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent rintent = new Intent(this, SetRingtoneService.class);
                rintent.putExtra("com.lorrerel.fahd_arif2020.SetRingtoneService.AUDIO_ITEM", item);
                rintent.putExtra("com.lorrerel.fahd_arif2020.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                rintent.putExtra("com.lorrerel.fahd_arif2020.SetRingtoneService.RINGTONE_TYPE", type);
                startService(rintent);
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track by index: moves the browse list's cursor, hands the browse list to the
     * service without auto-start and sends the play action with TRACK_INDEX. The item is taken
     * from the adapter, so a position it does not hold plays nothing. Nothing happens while
     * audioService is null.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorrerel.fahd_arif2020.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view lets refreshPlayerUi treat the title as unset and
                // write the service's now-playing text over any earlier status message.
                trackTitleView = null;
                // After the connection was lost the service is bound again, and the UI refresh
                // then comes from onServiceConnected instead of here.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event" from the lower-cased type name plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted and any other value throws
     * IllegalArgumentException; every caller in this class passes one of those three constants.
     */
    private String getRingtoneTypeName(int type) {
        String typeStr = "";
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeStr = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStr = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeStr = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeStr;
    }

    /**
     * statusText is updated even when the title view cannot be found, so refreshPlayerUi and the
     * receivers still see the latest message.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to build the list from the four resource arrays and save it
     * afterwards. The empty playlist built here carries the id, expand mode, current shuffle and
     * repeat modes and owner class to the manager through the static setLastPlaylist slot. The
     * result arrives as PLAYLIST_EXPANDED, whose handler stops the refresh animation started here.
     */
    private void expandPlaylist() {
        // Start background task to expand the playlist
        Intent pintent = new Intent("com.lorrerel.fahd_arif2020.Audio620588.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio620588_PlaylistManager.class
        );
        // Creation parameters for building a new playlist
        Builder builder = new Builder(this);
        builder.id = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio620588_PlaylistManager.setLastPlaylist(builder.build());
        pintent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILES_RES_ID", R.array.Audio620588_track_files);
        pintent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio620588_track_titles);
        pintent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio620588_track_descriptions);
        pintent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio620588_track_types);
        pintent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        pintent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pintent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist. Playback starts from an
     * autoplay hint only when the service is stopped, or is paused on a different playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls keep the same adapter and only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio620588
            ));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved by saveListPosition, 0 when none was saved.
        restoreListPosition();
        // Without a playlist or service the autoplay hints stay set, and onServiceConnected
        // applies them once the binding completes.
        if (playlist != null && audioService != null) {
            // The track hint is cleared after one attempt even if the service is busy, so it is
            // used at most once. Example: hint 2 with the service stopped plays track 2; with the
            // service playing, the hint is dropped without playing.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With neither hint set this returns before clearing autoPlayFirst, which is
                // already false on this path.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Named preference file holding shuffle and repeat modes; the list scroll position goes to the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorrerel.fahd_arif2020.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the saved mode first; the playlist, the service and OFF are fallbacks used only when
     * loadRepeatMode returns null, which happens only without a preferences object, because a
     * missing key already yields the OFF default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing key gives OFF; valueOf throws IllegalArgumentException if the stored text is not a
     * RepeatMode name.
     */
    private RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            return RepeatMode.valueOf(modeStr);
        }
        return null;
    }

    private ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            return ShuffleMode.valueOf(modeStr);
        }
        return null;
    }

    /**
     * Reads the row index saved in onPause or before a refresh, defaulting to the first row.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible) together with the browse
     * list's playback state and current index; only listIndex is read back in this class.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Save current list scroll position
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * False when either the service or the browse list is missing; play/pause display, seeking,
     * prev/next routing and AudioServiceReceiver all branch on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Settings.System.canWrite exists from Android 6 (M) on; older versions grant the write at
     * install, so the check is skipped there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
     * device without calling, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Swaps the refresh item's icon for a progress view; before the menu exists it records
     * progressWhenReady instead so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Removes the progress view and clears the deferred request, so a later menu creation does not
     * restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service. Without the seek bar it does nothing; when the
     * service is missing or plays another list it resets bar, times and title to the idle state
     * and redraws the rows. Otherwise it sets range, position and times from the current track,
     * starts the one-second progress loop if playing, installs the seek listener and updates
     * play/pause.
     */
    private void refreshPlayerUi() {
        // Update UI to reflect state of audioService

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // Don't stomp on a message set by the service
            if (trackTitleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                // The title is replaced only when its view was not yet found or it shows nothing
                // or the no-track text, so an error or other service message stays visible.
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            String text = "";
            if (pos != -1) {
                seekBar.setProgress(pos);
                text = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(0);
                text = "0:00";
            }
            setCurrentTimeText(text);
            text = "";
            pos = audioService.getDuration();
            if (pos != -1) {
                text = TimeFormatter.format(pos);
            } else {
                text = "0:00";
            }
            setTotalTimeText(text);
            if (audioService.isPlaying()) {
                // Starts progressUpdater, which keeps rescheduling itself while playback
                // continues.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // We have an audio service
            // But it's not playing anything yet
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress,
                                          boolean fromUser
            ) {
                // Only user drags seek, and only while the service plays the browse list;
                // otherwise just the time text follows the thumb.
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons((audioService != null) ? audioService.isPlaying() : false);
    }

    /**
     * Connection to AudioService; onStart binds with it, playTrack binds again after a lost
     * connection, and onStop unbinds it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes its service through serviceRef; the cast requires that the bound
            // service is an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused current list resumes blinking the time display after rebinding, as it did
            // before the activity stopped.
            if (titleBlinker != null && audioService != null) {
                if (isPlayingCurrentPlaylist()
                        && audioService.getState() == PlaybackState.Paused) {
                    titleBlinker.start();
                }
            }

            // Sync with the playlist held by the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's playlist if it is the same one
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object means shuffle, cursor and mode changes
                        // made on this screen act on the very list being played.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Hand the playlist to the service without auto-starting
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // Autoplay hints run here when the service arrives after refreshAdapter has
                // skipped them for lack of a service; unlike refreshAdapter, this path plays
                // without checking whether the service is already playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are redrawn from the saved modes now that the service's list is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, and
            // playTrack uses the cleared flag to bind again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service reference is taken from the binder like the audio service's, and
            // cacheBound lets onStop unbind it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Get the cache in sync with the playlist
            cacheService.setActiveCache("audio_cache.dat");
            // The shared cache file is made active first, then this screen's own file is folded
            // into it and removed, after which CacheUpdateTask reconciles entries with the
            // playlist; a task from an earlier connection is cancelled so only one runs.
            cacheService.mergeAndDeleteCache(Audio620588.CACHE_FILENAME);
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheUpdateTask();
            cacheTask.owner = Audio620588.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // playlistLoader is dropped together with the binding.
            playlistLoader = null;
        }
    };

    // Hand a newly loaded playlist to the audio service, keeping the current track when it is the same list
    private void mergePlaylist(Playlist newList) {
        // Nothing is handed over when the service or the new list is missing; with no current list
        // in the service, newList is handed over as it is.
        if (audioService != null && newList != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // When the service's list is not equivalent to the browse list, newList replaces
                // it only if it is the same playlist the service is playing; a different playlist
                // leaves the service untouched.
                if (!current.isEquivalent(playlist)) {
                    if (!current.isSamePlaylist(newList)) {
                        return;
                    }
                    // The current index carries over when its item is the one the service is
                    // playing; otherwise the playing item is searched in newList, first as an item
                    // and then by uri. Example: index 3 in the old list but the playing track at 5
                    // in newList gives 5; a track absent from newList gives -1 and leaves
                    // newList's cursor unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1) {
                                index = newList.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so newList reports the same playing,
                // paused or stopped state as the service.
                newList.playbackState = audioService.getState();
            }
            // startIndex is reset to 0 here as at every other setPlaylist call in this class.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Saves through the manager service; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        // Save playlist to file using the task service
        Intent pintent = new Intent("com.lorrerel.fahd_arif2020.Audio620588.PlaylistManager.action.SAVE",
                null,
                this,
                Audio620588_PlaylistManager.class
        );
        pintent.putExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager takes the list from the static slot rather than from the intent, so the slot
        // must be filled before the SAVE intent starts.
        Audio620588_PlaylistManager.setLastPlaylist(playlist);
        startService(pintent);
    }

    /**
     * Leaves the time visible after stopping; does nothing until the time view has been found.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A row tap plays that row; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String fullEventName = getEventName();
        String value = getActivityTitleForAnalytics();
    }

    /**
     * Menu groups encode the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the item id carries the row position, which onContextItemSelected reads back with
     * getItemId. Invalid positions add nothing; a null item still gets the other entries under a
     * generic header.
     */
    @Override
    public void onCreateContextMenuItem(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs both its flag and a telephony-capable device.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620588_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; other
     * codes go to the superclass unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: // Write settings permission screen
                // Check if we now have the permission
                if (canWriteSettings()) {
                    // Both a type and a row must be parked; the storage permission step inside
                    // setRingtoneWithPermission may still follow before the sound is set.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons wired in onCreate; play, pause and stop act only through the
     * service, while prev and next fall back to moving the browse list's cursor.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the browse list to the service and plays its current index, or 0
                // without a list, so pressing play after browsing another list switches playback
                // to it.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorrerel.fahd_arif2020.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", 0);
                startService(intent);
                String fullEventName = getEventName();
                String value = getActivityTitleForAnalytics();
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
            // When the service plays another list, prev and next only move the browse list's
            // cursor and redraw the rows, leaving playback alone.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Button click toggles shuffle mode: Always/shuffle vs. Never/sequential
            ShuffleMode mode = getShuffleMode();
            // Any mode other than SEQUENTIAL counts as shuffling, so the toggle turns it off.
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Button click cycles repeat mode: Never -> One -> All -> Never ...
            RepeatMode mode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode each
            // time.
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id is the row position and the group id the action; an id of -1 or a group without
     * a case goes to the superclass. Each handled group returns true whether or not its checks let
     * the action run.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: // Set ringtone
                // Permission to WRITE_SETTINGS is required for Android 6+
                if (ringtoneMenuEnabled) {
                    // WRITE_SETTINGS is checked first; once it is available,
                    // setRingtoneWithPermission handles the storage permission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // Set notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // Set alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4: // Share
                if (shareMenuEnabled) {
                    Intent intent = null;
                    // Shares a text description of the long-pressed row, falling back to the app
                    // name in the listening_to text.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String snippet = describeTrack(audioItem);
                            if (snippet.length() == 0) {
                                snippet = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, snippet);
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

            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is parked in pendingItem and dialog 3 is shown; its
                        // onPrepareDialog starts the fetch, and showTrackInfo later closes it and
                        // opens dialog 2.
                        pendingItem = audioItem;
                        // Show the progress dialog while the track info is fetched
                        showDialog(3);
                    }
                }
                break;

            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.source.isLiveStream()) {
                        // Tell the cache service to download and play the track
                        int requestCode;
                        // Separate request codes from RequestCodes keep the two PendingIntents
                        // distinct, since PendingIntent returns an existing one when request code
                        // and intent match.
                        requestCode = RequestCodes.next();

                        // Play this track in playcached mode when it is available
                        Playlist useList = playlist;
                        String useTitle = audioItem.title;
                        // This intent carries what the service needs to play the track later
                        // without this activity: index, player type, playlist id, the manager's
                        // action prefix, title and a PendingIntent that reloads the saved
                        // playlist.
                        Intent autoPlayIntent = new Intent(
                                "com.lorrerel.fahd_arif2020.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );
                        autoPlayIntent.putExtra("com.lorrerel.fahd_arif2020.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", 0);
                        if (useList != null) {
                            autoPlayIntent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYLIST_ID", useList.id);
                        }
                        autoPlayIntent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio620588_PlaylistManager.getActionPrefix());
                        if (useTitle != null && !useTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.lorrerel.fahd_arif2020.extra.TITLE", useTitle);
                        }
                        // Lets the service load the saved playlist again
                        Intent loadIntent = Audio620588_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        int loadRequestCode = RequestCodes.next();
                        PendingIntent reloadIntent = PendingIntent.getService(
                                this,
                                loadRequestCode,
                                loadIntent,
                                0
                        );
                        autoPlayIntent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYLIST_LOAD_INTENT",
                                reloadIntent);

                        PendingIntent piMe = PendingIntent.getService(
                                this,
                                requestCode,
                                autoPlayIntent,
                                0);
                        // The cache service fires piMe once the file is cached; when it is not
                        // bound, the same request goes out as a DOWNLOAD intent with AUTOPLAY set.
                        if (piMe != null) {
                            // Tell the cache service to issue the intent when the file is cached
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, piMe);
                            } else {
                                Intent fileIntent = new Intent(
                                        "com.lorrerel.fahd_arif2020.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                fileIntent.putExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI", audioItem.uri);
                                fileIntent.putExtra("com.lorrerel.fahd_arif2020.extra.AUTOPLAY", true);
                                fileIntent.putExtra("com.lorrerel.fahd_arif2020.extra.AUTOPLAY_INTENT", piMe);
                                startService(fileIntent);
                            }
                            String fullEventName = getEventName();
                            String value = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.source.isLiveStream()) {
                        // Tell the cache service to download the track
                        if (cacheService != null) {
                            // Download without playback; the unbound fallback sends AUTOPLAY false
                            // and no play intent.
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.lorrerel.fahd_arif2020.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            downloadIntent.putExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.lorrerel.fahd_arif2020.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Cancelling needs the bound cache service; without it the selection has
                        // no effect.
                        if (cacheService != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        } else {
                            // We can't do anything without the cache service
                        }
                    }
                }
                break;

            case 14:    // Play (.mp3 and .pls files)
            case 15: {  // Play (stream items)
                playTrack(position);
                String fullEventName = getEventName();
                String value = getActivityTitleForAnalytics();
                break;
            }

            case 16: // Pause
                if (audioService != null && playlist != null) {
                    // Pause acts only when the service plays the browse list and the row is
                    // playable, so it cannot pause playback of a different list.
                    boolean isPlayingThis = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position));
                    if (isPlayingThis) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean isPlayingThis = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position));
                    if (isPlayingThis) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18: // Reset position
                if (audioService != null && playlist != null) {
                    boolean isPlayingThis = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position));
                    boolean isUpdated = false;
                    // For the list being played the service seeks to 0 and the cached progress is
                    // zeroed; for any other list only the cached progress is, and the rows are
                    // redrawn when either happened.
                    if (isPlayingThis) {
                        // Modify playlist in service
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        isUpdated = true;
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                    } else if (cacheService != null) {
                        // Modify cache
                        isUpdated = true;
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                    }
                    if (isUpdated) {
                        // Update UI
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes through the bound cache service, otherwise through a DELETE
                        // intent to the same service.
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.lorrerel.fahd_arif2020.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            deleteIntent.putExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up controls and list, restores dialog and status state, reads an autoplay hint from the
     * launching intent and then gets the playlist: built at once when not expandable, requested
     * from the manager when expandable, or awaited when the manager is already working on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio620588_activity_title);
        // Inflate music controls
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            // The stub is replaced by the music_controls layout; NO_ID leaves the inflated
            // layout's own id in place, and the stub is hidden if inflation returns nothing.
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            View view = musicControlsView.inflate();
            if (view == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Initialize list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        boolean isNewSetup = false;
        // Keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a track-info fetch was under way when the activity
            // was destroyed.
            if (pendingItem != null) {
                isNewSetup = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if we got an AutoPlayTrack hint
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no hint; refreshAdapter or onServiceConnected
            // consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // See if the playlist manager is already working on a playlist
        if (!Audio620588_PlaylistManager.isLoading(this)) {
            // See if we have a bundled playlist or if we need to load it
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio620588_track_types,
                    R.array.Audio620588_track_files
            );
            // Expandable lists come from the manager, so refreshNeeded keeps the refresh menu
            // item.
            if (playlistExpandable) {
                // Since playlist is expandable we can load or expand
                refreshNeeded = true;
                // maxAge is 0 while a track info dialog or fetch is being restored, otherwise
                // 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
                long maxAge = (showingTrackInfo || isNewSetup) ? 0 : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A list that cannot expand is built directly from the four resource arrays with
                // the saved modes and shown at once, without a manager round trip.
                Builder builder = new Builder(this);
                builder.id = PLAYLIST_ID;
                builder = builder.withResources(this,
                        R.array.Audio620588_track_files,
                        R.array.Audio620588_track_titles,
                        R.array.Audio620588_track_descriptions,
                        R.array.Audio620588_track_types
                );
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // The playlist manager is busy with a playlist
            if (savedInstanceState == null) {
                // This instance did not recover from a screen rotation
                // so we need to restore the state
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio620588_track_types,
                        R.array.Audio620588_track_files
                );
                // With saved state these flags were restored above; a fresh instance recomputes
                // them. The manager's finishing broadcast then delivers the list to
                // PlaylistManagerReceiver.
                refreshNeeded = playlistExpandable;
            }
            // An expansion already in progress shows the refresh animation, deferred until the
            // menu exists if necessary.
            if (Audio620588_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make the media volume adjust easier
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a
        // text color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated view kept in trackInfoView so updateTrackInfoText
     * can fill it; dialog 3 is an indeterminate progress dialog whose cancellation stops the
     * metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: // Track info
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3: // Progress while getting track info
                ProgressDialog dlg_progress = new ProgressDialog(this);
                dialog = dlg_progress;
                dlg_progress.setMessage(getString(R.string.getting_track_info));
                dlg_progress.setIndeterminate(true);
                dlg_progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task, cancelling simply dismisses the progress dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * The share item becomes an always-visible action; the refresh item stays only for expandable
     * lists, and a deferred refresh animation starts once it is found.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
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
     * Cancels a running metadata task so its callback does not reach a destroyed activity, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share, repeat and refresh items are consumed here; shuffle items and unknown ids fall
     * through to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.share:
                String snippet = "";
                Intent intent = null;
                // The service's now-playing text is preferred; URL items add their uri after a
                // space. Example: now-playing text T for a URL item gives the listening_to text
                // for T, a space, then the uri. Without a track, the browse list's current item is
                // described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        snippet = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isUrl()) {
                            if (snippet.length() > 0) {
                                snippet += " ";
                            }
                            snippet += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    snippet = describeTrack(playlist.getCurrentItem());
                }
                if (snippet.length() == 0) {
                    snippet = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, snippet);
                startActivity(intent);
                break;

            // Repeat items are consumed only when a browse list exists; otherwise the superclass
            // handles them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.shuffle_mode_off:
                // The shuffle items change the mode but report not consumed, so the superclass
                // sees them too.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.refresh:
                // Save current list position
                saveListPosition();
                // The list position was saved first so refreshAdapter can scroll back to it when
                // the expanded list arrives.
                expandPlaylist();
                String fullEventName = getEventName();
                String value = getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on every pause, so it is current when the list is rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Save list scroll position
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. Dialog 2 refreshes its views from the track*
     * fields; dialog 3 starts the fetch for pendingItem and stores the task in pendingTask so
     * cancellation and onDestroy can stop it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track info
                updateTrackInfoText();
                break;

            case 3: // Progress while getting track info
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams query the stream server's page once; a uri that matches
                    // lastBadHtml goes straight to showTrackInfo with empty data.
                    if (item.source.isLiveStream()) {
                        // Query stream server (Icecast, SHOUTcast) for now playing data
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Callbacks.TrackCallback callback = new Audio620588StreamInfoCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // We already tried to parse this html
                            showTrackInfo(item, MediaInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        ResultCallback callback = new Audio620588MetadataCallback(this, item);
                        // Asset tracks are read through a file descriptor. Example: folder music
                        // and uri a.mp3 open music/a.mp3; an empty or null folder opens a.mp3.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            pendingTask = task;
                            // Load the specified track from assets
                            try {
                                String aurl = item.uri;
                                // Adjust for asset folder
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    aurl = folder + "/" + aurl;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(aurl);
                                task.execute(afd);
                            } catch (IOException ioe) {
                                // An unreadable asset clears the request and posts
                                // Audio620588TrackInfoRunnable for the item instead of a metadata
                                // result.
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio620588TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Stream the file from a URL to parse the metadata
                            UrlMetadataTask task = new UrlMetadataTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item the error runnable is posted instead of a fetch.
                    if (handler != null) {
                        handler.post(new Audio620588TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Ends the pending track-info request.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * A fresh track info dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Pushes the track info fields into the views of dialog 2 while it is showing.
     */
    void updateTrackInfoText() {
        // Each of artist, album, year, stream and description shows its heading, divider and text
        // only when the value is non-empty; the title falls back to track_has_no_title. Only the
        // description branch restores the saved scroll offset, posted so it runs after layout.
        if (showingTrackInfo && trackInfoView != null) {
            TextView stv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (stv != null) {
                stv.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
            }
            View topView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView atv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (topView != null) {
                    topView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (atv != null) {
                    atv.setText(trackArtist);
                    atv.setVisibility(View.VISIBLE);
                }
            } else {
                if (topView != null) {
                    topView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (atv != null) {
                    atv.setVisibility(View.GONE);
                }
            }
            topView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            TextView altv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (topView != null) {
                    topView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (altv != null) {
                    altv.setText(trackAlbum);
                    altv.setVisibility(View.VISIBLE);
                }
            } else {
                if (topView != null) {
                    topView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (altv != null) {
                    altv.setVisibility(View.GONE);
                }
            }
            topView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            TextView ytv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (topView != null) {
                    topView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (ytv != null) {
                    ytv.setText(trackYear);
                    ytv.setVisibility(View.VISIBLE);
                }
            } else {
                if (topView != null) {
                    topView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (ytv != null) {
                    ytv.setVisibility(View.GONE);
                }
            }
            topView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (topView != null) {
                    topView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (topView != null) {
                    topView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            topView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            TextView dtv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (topView != null) {
                    topView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (dtv != null) {
                    dtv.setText(trackDescription);
                    dtv.setVisibility(View.VISIBLE);
                    // The scroll is posted because the text has just been set and the view has not
                    // laid out its new height yet.
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (topView != null) {
                    topView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (dtv != null) {
                    dtv.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        ShuffleMode mode;
        android.view.MenuItem item;
        android.view.SubMenu subMenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the shuffle-on entry.
                int index = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(index);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int index = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        index = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(index);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission; on a grant the parked row is used.
     * An empty result array means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: // Ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, send pending intent
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // Notification sound
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, send pending intent
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // Alarm sound
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, send pending intent
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, granted or not, and for codes handled
        // by the superclass too.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists are refreshed on return: a manager status of EXPANDED expands again,
     * SAVED reloads with a 24-hour max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio620588_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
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
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save state managed by activity
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it shows; otherwise the last stored
        // trackInfoScrollY is not saved again.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is refreshed on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action; the answer arrives in
        // playerConnection.onServiceConnected.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.lorrerel.fahd_arif2020.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service binding is answered by cacheConnection, which starts the cache
        // reconcile task.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop clears
        // the fields, so a start without a stop does not register twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.fahd_arif2020.broadcast.STATE_CHANGED");
            filter.addAction("com.lorrerel.fahd_arif2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorrerel.fahd_arif2020.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorrerel.fahd_arif2020.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorrerel.fahd_arif2020.broadcast.ERROR");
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
            IntentFilter filter = new IntentFilter("com.lorrerel.fahd_arif2020.Audio620588.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorrerel.fahd_arif2020.Audio620588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorrerel.fahd_arif2020.Audio620588.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorrerel.fahd_arif2020.Audio620588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorrerel.fahd_arif2020.Audio620588.PlaylistManager.broadcast.ERROR");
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

        // Shows the idle state until the service connects; onServiceConnected then refreshes again
        // with real data.
        refreshPlayerUi();
    }

    /**
     * Mirrors onStart: saves an expandable list unless a save is already running, cancels the
     * cache task, unbinds both services and unregisters all four receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Save the playlist to disk
            if (!Audio620588_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // The title view and seek bar are dropped so they are looked up again after a restart;
        // AudioServiceReceiver and refreshPlayerUi do that lookup.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // if bgColor is -1 then we need a default color
        if (bgColor != -1) {
            // A bgColor of -1 keeps the controls' existing background.
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The swatch's text color becomes the accent; -1 falls back to the toolbar theme as in
        // onCreate.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's result and error broadcasts; neither branch changes anything
     * on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.fahd_arif2020.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do?
            } else if ("com.lorrerel.fahd_arif2020.SetRingtoneService.ERROR".equals(action)) {
                // This receiver isn't interested, the toast message should be enough
            }
        }
    }

    /**
     * Adopts lists the playlist manager finished. LOADED and EXPANDED replace the browse list with
     * the manager's static result and merge it into the service; NOT_LOADED builds the list by
     * expanding; SAVED needs nothing; ERROR stops the refresh animation for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.fahd_arif2020.Audio620588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Playlist has been loaded
                boolean isSamePlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // isSamePlaylist was evaluated above against the old browse list, before it is
                // replaced below; it is also true when the service holds no list yet.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result in a static slot rather than in the broadcast
                // intent.
                final Playlist useList = Audio620588_PlaylistManager.getLastPlaylist();
                if (useList != null) {
                    playlist = useList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merging comes before refreshAdapter so an autoplay hint there sees the
                    // service holding the new list.
                    mergePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The adopted list is written back to file at once.
                    savePlaylist();
                    if (isSamePlaylist) {
                        // Switch out the playlist held by the audio service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();

                    // Blinking resumes when the service is paused on this list, matching
                    // onServiceConnected.
                    if (audioService != null) {
                        if ((audioService != null && isPlayingCurrentPlaylist()) &&
                                audioService.getState() == PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.lorrerel.fahd_arif2020.Audio620588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Build list from file resources
                expandPlaylist();
            } else if ("com.lorrerel.fahd_arif2020.Audio620588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Playlist has been expanded
                boolean isSamePlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Same adoption as for a loaded list, but without saving, because expandPlaylist
                // asked the manager to save after expanding.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                final Playlist useList = Audio620588_PlaylistManager.getLastPlaylist();
                if (useList != null) {
                    playlist = useList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSamePlaylist) {
                        // Switch out the playlist held by the audio service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops whether or not a list came back.
                stopRefreshAnimation();
            } else if ("com.lorrerel.fahd_arif2020.Audio620588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist has been saved
                // Nothing to do?
            } else if ("com.lorrerel.fahd_arif2020.Audio620588.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusStr = intent.getStringExtra("com.lorrerel.fahd_arif2020.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for an unknown name rather than returning null; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    if (status != null) {
                        switch (status) {
                            case ERROR_EXPANDING:
                                // Expansion failed
                                // Update progress indicators
                                stopRefreshAnimation();
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service broadcasts; onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache entries with the browse playlist on a background thread, reading the
     * owner's fields directly. Entries whose files are gone are reset, queued ones start
     * downloading when allowed, and play states are moved to match the service. It returns whether
     * anything changed, so onPostExecute redraws the list only then.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground dereferences it at once.
         */
        Audio620588 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean didUpdate = false;
            Playlist ownerPlaylist = owner.playlist;
            if (ownerPlaylist != null && owner.cacheService != null) {
                // The network policy is read once per run, so all rows are judged by the same
                // values.
                boolean cacheAllowed = NetworkPolicy.isCacheAllowed();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (owner.audioService != null) {
                    // Use info from playlists to initialize cache
                    boolean playlistMatches = ownerPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem track;
                    // Only when the service plays this list can one of its rows be the playing
                    // one.
                    if (playlistMatches) {
                        track = owner.audioService.getCurrentItem();
                    } else {
                        // With another list playing, isPlayingThis is false for every row anyway,
                        // because playlistMatches is false.
                        track = AudioItem.empty();
                    }
                    int size = ownerPlaylist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = ownerPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isSameTrack = item.isSameAs(track);
                        boolean isPlayingThis = playlistMatches && isSameTrack;
                        // Only rows the cache already tracks are checked against the file system;
                        // untracked rows can still receive a play state below.
                        if (owner.cacheService.isTracked(url)) {
                            // Item is in cache
                            CacheItem citem = owner.cacheService.getCacheItem(url);
                            // Determine state
                            if (!citem.pinned) {
                                // A downloaded, unpinned entry is marked saved when caching is
                                // allowed and its file exists, otherwise reset to NONE.
                                if (citem.state == CacheState.DOWNLOADED) {
                                    // Item is not pinned
                                    boolean isAvailable = (cacheAllowed &&
                                            owner.cacheService != null &&
                                            citem.path != null &&
                                            citem.path.length() > 0 &&
                                            new File(owner.cacheService.getCachedPath(citem.path)).exists()
                                    );
                                    if (isAvailable) {
                                        owner.cacheService.setSaved(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheState.NONE);
                                    }
                                    didUpdate = true;
                                }
                            } else {    // Pinned
                                // Cache may have been unmounted
                                boolean isAvailable = (cacheAllowed &&
                                        owner.cacheService != null &&
                                        citem.path != null &&
                                        citem.path.length() > 0 &&
                                        new File(owner.cacheService.getCachedPath(citem.path)).exists()
                                );
                                // A pinned entry whose file is missing or whose caching is
                                // disallowed is marked unsaved but keeps its pin.
                                if (!isAvailable) {
                                    owner.cacheService.setSaved(url, false);
                                    didUpdate = true;
                                }
                            }

                            CacheState state = citem.state;
                            // Get queued items if network availability changed
                            if (downloadAllowed && state == CacheState.QUEUED) {
                                // Queued entries start downloading once downloads are allowed;
                                // live streams and non-downloadable items stay queued.
                                if (item.isDownloadable() &&
                                        !item.source.isLiveStream()) {
                                    owner.cacheService.downloadFile(item.uri);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // Update cache to match playlist
                                if (!isPlayingThis) {
                                    // An entry left marked playing or streaming for a row that is
                                    // not the one playing is set to STOPPED.
                                    owner.cacheService.setStatus(url, CacheState.STOPPED);
                                    didUpdate = true;
                                }
                            }
                        }
                        // The playing row takes STREAMING or PLAYING from the service, or PAUSED;
                        // a stopped service leaves its state as it is.
                        if (isPlayingThis) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setStatus(url, CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setStatus(url, CacheState.PLAYING);
                                }
                                didUpdate = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setStatus(url, CacheState.PAUSED);
                                didUpdate = true;
                            }
                        }
                    }
                } else {
                    // No audio service
                    // we don't know which of the playlist items to set to playing or streaming
                    int size = ownerPlaylist.size();
                    // Without the audio service no row can be known to be playing, so only the
                    // file checks run.
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = ownerPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (owner.cacheService.isTracked(url)) {
                            // Item is in cache
                            CacheItem citem = owner.cacheService.getCacheItem(url);
                            // Determine state
                            if (!citem.pinned) {
                                if (citem.state == CacheState.DOWNLOADED) {
                                    boolean isAvailable = (cacheAllowed &&
                                            owner.cacheService != null &&
                                            citem.path != null &&
                                            citem.path.length() > 0 &&
                                            new File(owner.cacheService.getCachedPath(citem.path)).exists()
                                    );
                                    if (isAvailable) {
                                        // Item is not pinned
                                        owner.cacheService.setSaved(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheState.NONE);
                                    }
                                    didUpdate = true;
                                }
                            } else {    // Pinned
                                // Cache may have been unmounted
                                boolean isAvailable = (cacheAllowed &&
                                        owner.cacheService != null &&
                                        citem.path != null &&
                                        citem.path.length() > 0 &&
                                        new File(owner.cacheService.getCachedPath(citem.path)).exists()
                                );
                                if (!isAvailable) {
                                    owner.cacheService.setSaved(url, false);
                                    didUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                // No cache service reference yet
                AudioCacheService service = owner.cacheService;
            }
            // Autoboxed to Boolean, which onPostExecute unboxes.
            return didUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled run's result is ignored, so a replaced task does not redraw the list.
            boolean didUpdate = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                // Values have been updated
                if (didUpdate) {
                    // Update UI
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service plays the browse
     * list; broadcasts about any other list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // This broadcast doesn't apply to us
                return;
            }

            if ("com.lorrerel.fahd_arif2020.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.STATE");
                intent.getIntExtra("com.lorrerel.fahd_arif2020.extra.PLAYER_TYPE", 0);
                // Expects the STATE extra to hold a PlaybackState name; valueOf throws for any
                // other text.
                PlaybackState state = PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing already shows pause and resets the position, so the controls react
                    // before the track starts sounding.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing refreshes everything, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused shows play and starts blinking the time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    // The seek bar is looked up again because onStop drops it; a title other than
                    // the no-track text is cleared.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Don't stomp on a message set by the service
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Update items in the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so they reflect the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorrerel.fahd_arif2020.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing position extras count as 0.
                    int pos = intent.getIntExtra("com.lorrerel.fahd_arif2020.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.lorrerel.fahd_arif2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped, a non-empty text
                // becomes an empty title if a custom status is showing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                    // Don't stomp on a message set by the service
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.lorrerel.fahd_arif2020.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.lorrerel.fahd_arif2020.broadcast.ERROR".equals(action)) {
                // Error messages replace the title and are kept there by the no-track checks in
                // refreshPlayerUi.
                String message = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

}
