/*
 * Plays one playlist with a single reused MediaPlayer and a small state machine, Stopped →
 * Preparing → Playing or Paused, driven by start commands in onStartCommand and by the player's
 * listeners. Every transition goes through setState, which copies the state into the held
 * playlist, broadcasts it and updates the notification, moving the service into or out of the
 * foreground. A PLAY naming a playlist id the service does not hold starts a restore. The service
 * drops its playlist, enters Preparing, sends the caller's load PendingIntent and then waits for
 * onPlaylistLoaded, run on the main thread, with the same id. A failure broadcast from the manager
 * ends the wait. URL tracks play from the shared cache when a saved copy exists there.
 */
package com.lorrerel.fahd_arif2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: bundled assets, cached files, URLs and live
 * streams. Screens bind to it and send it commands as started intents; it reports its state in
 * local broadcasts and shows a notification while it has a track. A PLAY for a playlist it does
 * not hold restores that playlist through the manager's load intent and then starts the track.
 */
public class AudioService extends Service {
    /**
     * Preparing covers two cases: a track being prepared, and a restore waiting for its playlist.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "com.lorrerel.fahd_arif2020.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    // The shared cache every screen makes active.
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 1;

    // The running instance, for the static hooks the playlist managers call. Main thread only.
    private static AudioService instance;

    /**
     * Index to start once a restored playlist arrives.
     */
    public int startIndex;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created on the first track and reused for every later one; onDestroy releases it and sets
     * the field back to null.
     */
    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    // The item loaded into the player, apart from the playlist's index.
    private AudioItem currentItem;
    /**
     * True when the player reads the remote uri rather than an asset or a cached file. resetPlayer
     * clears it.
     */
    private boolean streaming;
    // A PAUSE arrived while the track was preparing.
    private boolean pauseRequested;
    /**
     * Taken from the latest PLAY and sent in every state broadcast.
     */
    private int playerType;
    /**
     * The service's own repeat mode, used only while it holds no playlist. setRepeatMode sets this
     * field and the playlist's mode together.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Built once per track or restore. startTrack and startRestore clear it so that the next
     * notification builds one for the current playlist's owner.
     */
    private PendingIntent contentIntent;
    // Restore: the awaited playlist id (null when none is pending), its title and receiver.
    private String restoreId;
    private String restoreTitle;
    private BroadcastReceiver restoreReceiver;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Handles a PAUSE that arrived during Preparing: the prepared track is left unstarted
            // and reported as Paused, so a later PLAY of the same track resumes it with start().
            if (pauseRequested) {
                pauseRequested = false;
                setState(PlaybackState.Paused);
            } else {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            onTrackCompleted();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail("MediaPlayer error " + what + "/" + extra);
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    private final MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // Sent once the seek has finished, with the player's position at that moment.
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
            broadcastManager.sendBroadcast(intent);
        }
    };

    /**
     * Called by a playlist manager on its worker thread after it loaded a saved playlist. Starts
     * the awaited track when the service is restoring that playlist.
     */
    public static void onPlaylistLoaded(final Playlist p) {
        // Posting to the main looper means instance, restoreId and the player are touched only on
        // the main thread, whatever thread the manager calls from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A playlist with a different id, or one that arrives after the restore has ended,
                // is ignored.
                if (service != null && service.restoreId != null && service.restoreId.equals(p.id)) {
                    service.playRestored(p);
                }
            }
        });
    }

    /**
     * Called by a playlist manager after an expansion, with the playlist it expanded. A stopped
     * service drops its copy of that playlist so the screens hand over the expanded one.
     */
    public static void onPlaylistExpanded(final Playlist old) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A playing or paused service keeps its copy; only a stopped one lets the screens
                // hand over the expanded playlist.
                if (service != null && service.state == PlaybackState.Stopped && old.isSamePlaylist(service.playlist)) {
                    service.playlist = null;
                }
            }
        });
    }

    /**
     * Path of the saved cached copy of the uri in the shared cache, or null.
     */
    static String findCachedFile(String uri) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // An entry counts only if it is marked saved and its file still exists; otherwise the
        // caller streams the track from its uri.
        if (map != null && map.isSaved(uri)) {
            String path = map.getPath(uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so the static hooks can reach this service as soon as it
        // exists.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward; earlier versions ignore the
        // channel id passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            // Releasing frees the native player. The field is then cleared so the released
            // instance is never used again.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        stopForeground(true);
        unregisterRestoreReceiver();
        // Cleared so that hooks posted earlier, which run after destruction, find no service and
        // do nothing.
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an unknown action, matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS and NEXT move the playlist's index first and then load whatever track it
            // points to. Without a playlist they are ignored.
            if (playlist != null) {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                startTrack(playlist.getCurrentIndex());
            }
        }
        // After the service is killed, it is not recreated unless start requests are still
        // pending.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // Only holds the reference: a PLAY starts a track.
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    // Disarming ends a pending restore.
    public void setAutoStart(boolean autoStart) {
        // Enabling does nothing; only disabling has an effect.
        if (!autoStart) {
            endRestore();
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // Duration, position and text are valid only with a prepared track.
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem != null) {
            // Falls back from the title to the uri. With no item loaded, it uses the restore's
            // title while a playlist is awaited, and empty text otherwise.
            if (currentItem.title != null && currentItem.title.length() > 0) {
                return currentItem.title;
            }
            return currentItem.uri != null ? currentItem.uri : "";
        }
        if (restoreTitle != null) {
            return restoreTitle;
        }
        return "";
    }

    public int getPosition() {
        // Gives -1 when no track is prepared, so getCurrentPosition is only asked of a prepared
        // player.
        return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Live streams and lengths the player reports as 0 or less both give -1; for example, a
        // file with a reported length of 0 gives -1.
        if (hasTrack() && !currentItem.source.isLiveStream()) {
            int duration = mediaPlayer.getDuration();
            if (duration > 0) {
                return duration;
            }
        }
        return -1;
    }

    public void seekTo(int ms) {
        // Ignored when no track is prepared and on live streams. The new position arrives later
        // through seekCompleteListener.
        if (hasTrack() && !currentItem.source.isLiveStream()) {
            mediaPlayer.seekTo(ms);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the service's own mode is used. onTrackCompleted reads the mode
        // through this method.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    private void play(Intent intent) {
        // Stored so that the state broadcasts that follow carry the player type of the latest
        // PLAY.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A restore is needed when the intent names a playlist and the service holds none or a
        // different one. A PLAY without an id always uses the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            startRestore(intent, playlistId);
            return;
        }
        // A PLAY for the held playlist ends any restore still waiting.
        endRestore();
        if (playlist == null) {
            return;
        }
        // A missing or negative index means the playlist's current one, and a playlist with no
        // current index (-1) starts at 0; for example, extra -1 with current -1 gives 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index < 0) {
            index = playlist.getCurrentIndex();
            if (index == -1) {
                index = 0;
            }
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // A track with the same uri as the loaded one is resumed, not restarted. A paused track
        // continues from its position, and a track still preparing drops a queued pause so it
        // starts when ready.
        if (AudioItem.areSameTrack(playlist.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            } else {
                pauseRequested = false;
            }
            return;
        }
        // The index is stored in the playlist before the track loads, so completion, NEXT and
        // PREVIOUS continue from it.
        playlist.setCurrentIndex(index);
        startTrack(index);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing && currentItem != null) {
            pauseRequested = true;
        }
    }

    private void stop() {
        // Stopping also abandons any pending restore and removes its receiver before the service
        // stops itself.
        clearRestore();
        resetPlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void onTrackCompleted() {
        // Choosing the next index: ONE_TRACK replays the same index, and other modes move forward
        // by one, with ALL_TRACKS wrapping past the end. For example, with 3 tracks at index 2,
        // ALL_TRACKS gives 0, while OFF gives 3, which is invalid and stops the service.
        int index = playlist != null ? playlist.getCurrentIndex() : -1;
        Playlist.RepeatMode mode = getRepeatMode();
        if (mode != Playlist.RepeatMode.ONE_TRACK) {
            index++;
            if (playlist != null && index >= playlist.size() && mode == Playlist.RepeatMode.ALL_TRACKS) {
                index = 0;
            }
        }
        // With no playlist or no valid next index, playback ends and the service stops itself.
        if (playlist == null || !playlist.isValidIndex(index)) {
            resetPlayer();
            setState(PlaybackState.Stopped);
            stopSelf();
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack(index);
    }

    // Loads the playlist's item at index into the player and prepares it.
    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // A missing item leaves the player, the state and the current item unchanged.
        if (item == null) {
            return;
        }
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        // The reused player is reset to idle because a new data source can only be set on an idle
        // player.
        mediaPlayer.reset();
        pauseRequested = false;
        contentIntent = null;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
        // currentItem is set before the source is opened, so if opening throws, fail clears it
        // again through resetPlayer.
        currentItem = item;
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder; for example, folder "music"
                // and uri "a.mp3" open "music/a.mp3". A null or empty folder uses the uri alone.
                String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The asset descriptor is closed once setDataSource has been given its descriptor,
                // offset and length.
                afd.close();
                streaming = false;
            } else {
                // Live streams are never looked up in the cache. Other URL tracks play the saved
                // copy when findCachedFile returns one.
                String cachedPath = item.source.isLiveStream() ? null : findCachedFile(item.uri);
                streaming = cachedPath == null;
                mediaPlayer.setDataSource(streaming ? item.uri : cachedPath);
            }
            // Preparation runs asynchronously; preparedListener starts or pauses the track once it
            // is ready.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message; toString at least gives the exception's class.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        // Screens receive the track change before the Preparing state and the new now-playing
        // text.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
    }

    // A failed track: the player is reset and the service stops before the error goes out.
    private void fail(String message) {
        resetPlayer();
        setState(PlaybackState.Stopped);
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void resetPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        currentItem = null;
        streaming = false;
        pauseRequested = false;
    }

    // Drops the held playlist and asks the manager to load the awaited one.
    private void startRestore(Intent intent, String playlistId) {
        // Only a loaded track needs resetting; an idle service skips that and its Stopped
        // broadcast.
        if (currentItem != null) {
            resetPlayer();
            setState(PlaybackState.Stopped);
        }
        clearRestore();
        // Dropping the playlist makes the now-playing text fall back to the restore title, and
        // NEXT and PREVIOUS do nothing until the restored playlist arrives.
        playlist = null;
        // Kept for playRestored. A missing or invalid index falls back to the loaded playlist's
        // own current index.
        startIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        restoreId = playlistId;
        restoreTitle = intent.getStringExtra(EXTRA_TITLE);
        contentIntent = null;
        // Preparing stands for the wait, and the notification and screens show the restore title
        // meanwhile.
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a manager prefix no failure broadcast is watched, and only a loaded playlist or
        // another command ends the wait.
        if (managerPrefix != null) {
            // Listens for the manager's PLAYLIST_NOT_LOADED and ERROR broadcasts; either one ends
            // the restore without playing.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            restoreReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    endRestore();
                }
            };
            broadcastManager.registerReceiver(restoreReceiver, filter);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A missing or cancelled load intent means the playlist cannot arrive, so the restore ends
        // at once and the state goes back to Stopped.
        if (loadIntent == null) {
            endRestore();
            return;
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            endRestore();
        }
    }

    private void playRestored(Playlist p) {
        // Clearing first removes the receiver and the awaited id, so a second onPlaylistLoaded for
        // the same id is ignored.
        clearRestore();
        playlist = p;
        // The requested index is used when valid, otherwise the playlist's current index,
        // otherwise 0; for example, startIndex 7 on a 5-track playlist whose current index is -1
        // gives 0.
        int index = p.isValidIndex(startIndex) ? startIndex : p.getCurrentIndex();
        if (index == -1) {
            index = 0;
        }
        p.setCurrentIndex(index);
        // An empty playlist leaves even index 0 invalid, so the service returns to Stopped without
        // playing.
        if (p.isValidIndex(index)) {
            startTrack(index);
        } else {
            setState(PlaybackState.Stopped);
        }
    }

    // Ends a pending restore without playing.
    private void endRestore() {
        // Without a pending restore this sends nothing, so callers may call it unconditionally.
        if (restoreId == null) {
            return;
        }
        clearRestore();
        // The waiting Preparing state becomes Stopped unless a track is loaded, in which case the
        // state is left alone.
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
        }
    }

    private void clearRestore() {
        restoreId = null;
        restoreTitle = null;
        unregisterRestoreReceiver();
    }

    private void unregisterRestoreReceiver() {
        // The receiver exists only when a manager prefix was given, which is why it can be null
        // here.
        if (restoreReceiver != null) {
            broadcastManager.unregisterReceiver(restoreReceiver);
            restoreReceiver = null;
        }
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Only filters that list CATEGORY_DEFAULT match broadcasts that carry it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void sendNowPlayingText() {
        String text = getNowPlayingText();
        // Empty text is never broadcast, so screens keep the text they last showed.
        if (text.length() > 0) {
            Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
            broadcastManager.sendBroadcast(intent);
        }
    }

    // Every state change is written to the playlist, broadcast and shown in the notification.
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    private void updateNotification() {
        // Stopped removes the notification and leaves the foreground.
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        Notification notification = buildNotification();
        // Paused leaves the foreground but keeps the notification, which can now be dismissed
        // because it is not ongoing. Preparing and Playing run in the foreground.
        if (state == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(state != PlaybackState.Paused);
        // Built once and reused across state changes until startTrack or startRestore clears it.
        if (contentIntent == null) {
            contentIntent = createContentIntent();
        }
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        return builder.build();
    }

    // Opens the screen that owns the playlist, or the launcher screen.
    private PendingIntent createContentIntent() {
        Intent intent = null;
        // The owner class name comes from the playlist. An unknown class falls back to the app's
        // launch screen, and no launch intent means no content intent.
        if (playlist != null && playlist.ownerClassName != null) {
            try {
                intent = new Intent(this, Class.forName(playlist.ownerClassName));
            } catch (ClassNotFoundException e) {
                intent = null;
            }
        }
        if (intent == null) {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        if (intent == null) {
            return null;
        }
        // Tells the opened screen that it was launched from the notification.
        intent.putExtra("fromNotification", true);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from API 23 onward; newer Android versions require every
        // PendingIntent to state its mutability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent with the same request code and a
        // matching intent gets its extras replaced instead of a new one being created.
        return PendingIntent.getActivity(this, RequestCodes.next(), intent, flags);
    }
}
