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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The PendingConnection methods near the end pass straight through to currentCache, each with a
 * fallback value for when currentCache is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements PendingConnection {
    /**
     * Static registry of cache maps keyed by cache filename, shared by every instance of the
     * service. registerCache creates it as a ConcurrentHashMap on first use, so it stays null
     * until some map is registered.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Filename of the active cache; empty means none has been chosen. download() and
     * cancelDownload() stamp it on their intents, and FileDownloaderReceiver compares the stamp
     * with it to decide whether a broadcast is for this cache.
     */
    private String currentKey = "";
    /**
     * A cache filename to load once the pending save ends; each saver outcome starts the loader
     * for it and then empties it.
     */
    private String nextKey = "";
    /**
     * Assigned in onCreate; every broadcast this class sends and every receiver it registers goes
     * through this manager.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Raised each time the foreground notification is shown and lowered when a pending download
     * ends or download() starts none. It is clamped at zero.
     */
    private int activeDownloadCount;
    /**
     * Set in onCreate and used to post download progress under the same id as the foreground
     * notification.
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily by getDownloadNotificationBuilder and then reused, so the start notification
     * and every progress update are built from the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * hasUnsavedChanges is true only while lastChangeTime is strictly greater than lastSaveTime.
     * For example, a status change at 5000 after a save that started at 4000 means unsaved; a save
     * that started at 6000 means saved.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Name of the save and the load in flight, or empty when none is. startSaver and startLoader
     * drop a request for the same name, and the saver and loader receivers act only on broadcasts
     * naming them.
     */
    private String pendingSaveFilename, pendingLoadFilename;
    /**
     * URIs this service sent to the downloader or saw start downloading. Whenever the set empties
     * it is reset to null, so isPending treats null as "nothing pending".
     */
    private Set<String> pendingUrls;
    /**
     * When non-null, receives each status change right after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private PendingConnection.StatusListener listener;
    /**
     * Size argument given to every AudioCacheMap this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    /**
     * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
     * message carries the path. The same listener is attached to every map that becomes current.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * A private map exists before onCreate runs; onCreate then attaches the status listener to it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    // the status listener receives changes in the cached item status and broadcasts those.
    private PendingConnection.StatusListener statusListener = new PendingConnection.StatusListener() {
        // Runs for every status change reported by whichever map is current, because switchCache
        // and the merge branch attach this listener to each map they make current.
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            // Stamping the change time makes hasUnsavedChanges true, so the next saveIfChanged or
            // ONLY_IF_CHANGED save request actually writes the cache.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lorrerel.fahd_arif2020.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as the enum constant's name, not as the enum value itself.
            intent.putExtra("com.lorrerel.fahd_arif2020.extra.STATUS", status.name());
            intent.putExtra("com.lorrerel.fahd_arif2020.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Handles five downloader broadcasts. Each one is acted on for this cache only when its cache
     * filename equals currentKey or the URI is tracked in currentCache; a DOWNLOADED stamped with
     * some other cache's name is also forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.AUDIO_CACHE_FILENAME");
            // A null cache filename never counts as this cache's download, whatever currentKey is.
            boolean isOurDownload = (cacheFilename != null && cacheFilename.equals(currentKey));
            if ("com.lorrerel.fahd_arif2020.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI");
                // Requires a non-empty URI. Adding the URI to pendingUrls here means that a later
                // DOWNLOADED, CANCELLED or ERROR for it lowers activeDownloadCount even if its
                // stamp no longer matches currentKey.
                if (fromUri != null && fromUri.length() > 0 && (isOurDownload || currentCache.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // pendingUrls is a set, so a URI that download() already added is not added
                    // twice.
                    trackPendingUrl(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.lorrerel.fahd_arif2020.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isOurDownload || currentCache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.TO_PATH");
                        // The entry is marked saved first and then set to DOWNLOADED, so the file
                        // is recorded as present before the status change is reported.
                        currentCache.setSaved(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.lorrerel.fahd_arif2020.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent is the one the caller passed to download(). A
                        // cancelled PendingIntent is skipped without any broadcast.
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorrerel.fahd_arif2020.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // Worked out before the URI is removed below; after removal isPending
                        // would return false and the count would never be lowered.
                        boolean isPendingThis = (isOurDownload || isPending(fromUri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Each finished pending download lowers the count once. For example, two
                        // downloads start and the count is 2; the first finish leaves 1 and the
                        // service stays in the foreground; the second leaves 0, starts a save if
                        // anything changed, and removes the notification.
                        if (isPendingThis) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A stamp naming another cache is forwarded to the updater even when the URI
                    // was also tracked in currentCache and handled above, so the download is
                    // recorded in both maps.
                    if (!isOurDownload) {
                        // download for a different cache: let the updater record it there.
                        String toPath = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.TO_PATH");
                        // All three names must be non-empty; otherwise nothing is forwarded.
                        if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.lorrerel.fahd_arif2020.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every downloader extra, including the autoplay ones, is copied
                                // first. The three puts below then set the cache name, key and
                                // path explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.lorrerel.fahd_arif2020.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.lorrerel.fahd_arif2020.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.lorrerel.fahd_arif2020.extra.PATH", toPath);
                            // startForegroundService is used for the updater, so on Android O and
                            // later that service must call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Progress only updates the notification; it does not change the map or send an
            // AudioCache broadcast.
            if ("com.lorrerel.fahd_arif2020.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isOurDownload || currentCache.isTracked(uri))) {
                    long progressBytes = intent.getLongExtra("com.lorrerel.fahd_arif2020.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.lorrerel.fahd_arif2020.extra.TOTAL_BYTES", 0L);
                    // The notification text is the last path segment. "/x/y/a1.mp3" gives
                    // "a1.mp3"; "C:\d\b.mp3", which has no '/', gives "b.mp3"; a path with no
                    // separator is used whole; a null path gives empty text.
                    String message = "";
                    // extract the filename
                    String toPath = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.TO_PATH");
                    if (toPath != null) {
                        int i = toPath.lastIndexOf('/');
                        if (i < 0) i = toPath.lastIndexOf('\\');
                        if (i >= 0) {
                            message = toPath.substring(i + 1);
                        } else {
                            message = toPath;
                        }
                    }
                    Notification notification = getDownloadNotificationBuilder()
                            .setContentText(message)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id that startForeground used, so the progress update replaces
                    // the foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Unlike DOWNLOADED, the URI is taken out of pendingUrls only when it counts as
            // pending, and no AudioCache broadcast is sent for the cancel.
            if ("com.lorrerel.fahd_arif2020.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isOurDownload || currentCache.isTracked(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // A download stamped with currentKey lowers the count even if its URI was
                    // never added to pendingUrls.
                    boolean isPendingThis = (isOurDownload || isPending(fromUri));
                    if (isPendingThis) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.lorrerel.fahd_arif2020.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isOurDownload || currentCache.isTracked(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.ERROR_MESSAGE");
                    // With a message, the error broadcast names the URI. Without one,
                    // broadcastError() sends an empty FILE extra, so listeners cannot tell which
                    // download failed.
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(fromUri, message);
                    } else {
                        broadcastError();
                    }
                    // Same pending rule and count handling as for CANCELLED above.
                    boolean isPendingThis = (isOurDownload || isPending(fromUri));
                    if (isPendingThis) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Null until onCreate registers it, and null again after onDestroy unregisters it.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Acts only on saver broadcasts whose filename equals pendingSaveFilename. Each of the three
     * outcomes empties that name, so the next startSaver for it can go through, and then starts
     * the load held in nextKey.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.fahd_arif2020.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.FILENAME");
                // A broadcast for an older save whose name has since been replaced in
                // pendingSaveFilename is ignored.
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    // Only a successful save moves lastSaveTime, to the time the save started:
                    // changes made while it ran still count as unsaved, as do all changes after a
                    // cancel or error.
                    AudioCacheService.this.lastSaveTime = intent.getLongExtra("com.lorrerel.fahd_arif2020.extra.TIMESTAMP", 0L);
                    broadcastSaved(filename);
                    // Emptied only after the timestamp is taken, so a save requested from a SAVED
                    // listener is not dropped as a duplicate.
                    pendingSaveFilename = "";
                    // if we are still holding the filename to load, then load it.
                    if (nextKey != null && nextKey.length() > 0) {
                        startLoader(nextKey);
                        // Emptied here as well because startLoader returns early, leaving nextKey
                        // untouched, when that name is already being loaded.
                        nextKey = "";
                    }
                }
                return;
            }
            // A cancelled save leaves lastSaveTime as it was, so a later saveIfChanged tries the
            // save again.
            if ("com.lorrerel.fahd_arif2020.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastCancelled(filename);
                    pendingSaveFilename = "";
                    // if we are still holding the filename to load, then load it.
                    if (nextKey != null && nextKey.length() > 0) {
                        startLoader(nextKey);
                        nextKey = "";
                    }
                }
                return;
            }
            // An error broadcast for a save carries no key, only the empty FILE extra.
            if ("com.lorrerel.fahd_arif2020.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastError();
                    pendingSaveFilename = "";
                    // if we are still holding the filename to load, then load it.
                    if (nextKey != null && nextKey.length() > 0) {
                        startLoader(nextKey);
                        nextKey = "";
                    }
                }
                return;
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles two kinds of load. A MERGE_AND_DELETE load, started by mergeAndDeleteCache, folds
     * the loaded map into the current one and then removes its file. A plain load is applied only
     * when its filename is currentKey.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.fahd_arif2020.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.FILENAME");
                // A LOADED broadcast with a null or empty filename is ignored in both modes.
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.lorrerel.fahd_arif2020.extra.MERGE_AND_DELETE", false)) {
                        // is it already loaded?
                        if (filename == null || filename.length() == 0 || filename.equals(currentKey)) return;
                        // Reads the static registry. When no map is registered under filename, the
                        // branch does nothing at all, not even a broadcast.
                        AudioCacheMap map = getCacheMap(filename);
                        if (map != null) {
                            // attach the listeners
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                // move the current into this one
                                if (map != currentCache && currentCache != null) {
                                    map.mergeFrom(currentCache);
                                }
                                currentCache = map;
                                registerCache(currentKey, currentCache);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The file is deleted on a background task, and only if it
                            // exists.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // delete it
                                new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        // nothing to report for the merged cache file
                                    }
                                }).execute(path);
                            }
                            // Marking the name not found makes mergeAndDeleteCache skip it from
                            // now on, and removing it from the registry leaves the merged map only
                            // under currentKey.
                            markNotFound(AudioCacheService.this, filename);
                            if (cacheMaps != null) cacheMaps.remove(filename);
                            // Stamping a change means the merged map is written under currentKey
                            // by the next saveIfChanged.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            // broadcast that the file was loaded
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentKey)) {
                        // pendingLoadFilename is still this name at this point. If no map is
                        // registered, switchCache makes an empty one and calls startLoader, which
                        // sees the same pending name and returns without starting a second load.
                        switchCache(filename, true);
                        // the next key has been loaded, so clear it
                        if (filename.equals(nextKey)) nextKey = "";
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        // broadcast that the file was loaded
                        broadcastLoaded(filename);
                        // reset the pending filename
                        pendingLoadFilename = "";
                    }
                }
                return;
            }
            // A cancelled load changes no map; it only reports the cancel and frees the pending
            // name.
            if ("com.lorrerel.fahd_arif2020.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.FILENAME");
                if (filename != null && filename.equals(pendingLoadFilename)) {
                    broadcastCancelled(filename);
                    pendingLoadFilename = "";
                }
                return;
            }
            // In merge mode a missing file is recorded in preferences, so mergeAndDeleteCache will
            // not ask for it again. Otherwise it is reported only when it matches the pending
            // load.
            if ("com.lorrerel.fahd_arif2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.FILENAME");
                if (intent.getBooleanExtra("com.lorrerel.fahd_arif2020.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(pendingLoadFilename)) {
                    broadcastError();
                    pendingLoadFilename = "";
                }
                return;
            }
            if ("com.lorrerel.fahd_arif2020.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.FILENAME");
                // Errors from merge-mode loads are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.lorrerel.fahd_arif2020.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(pendingLoadFilename)) {
                        broadcastError();
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Receives the results of downloads that FileDownloaderReceiver forwarded to the updater for
     * another cache. Each outcome with a non-empty key resolves the URI if this service still
     * holds it as pending, lowering activeDownloadCount just as the downloader outcomes do.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.fahd_arif2020.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.KEY");
                // Results without a key are dropped before autoplay or any count change.
                if (key == null || key.length() == 0) return;
                String path = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.lorrerel.fahd_arif2020.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorrerel.fahd_arif2020.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore
                        }
                    }
                }
                // A URI still in pendingUrls here is one whose DOWNLOADED was not resolved by the
                // downloader receiver, which happens when the stamp did not match currentKey and
                // currentCache did not track the URI.
                if (isPending(key)) {
                    // it was a pending request from this service, so resolve the pending and broadcast downloaded.
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    broadcastDownloaded(key, path);
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // DOWNLOADED is broadcast even when the URI was not pending, so listeners hear
                    // of saves into other caches too.
                    broadcastDownloaded(key, path);
                }
                return;
            }
            // Cancels and errors from the updater send no AudioCache broadcast; they only release
            // the pending URI and the count.
            if ("com.lorrerel.fahd_arif2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.KEY");
                if (key == null || key.length() == 0) return;
                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.lorrerel.fahd_arif2020.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.KEY");
                if (key == null || key.length() == 0) return;
                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Each bind gets a new ServiceBinder constructed around this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    /**
     * Sets up every piece the other paths use: the broadcast manager, the notification manager,
     * the notification channel, the status listener on the current map, and the four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // create the channel, if we are on Android O or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the id given to the notification builder. On
            // Android O and later, posting to an id with no channel shows nothing.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Makes sure a private map is current before the status listener is attached to it below.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = statusListener;
        // create the receiver for file downloader messages
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorrerel.fahd_arif2020.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lorrerel.fahd_arif2020.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lorrerel.fahd_arif2020.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.lorrerel.fahd_arif2020.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lorrerel.fahd_arif2020.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        // save receiver for saver messages
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorrerel.fahd_arif2020.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.lorrerel.fahd_arif2020.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.lorrerel.fahd_arif2020.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Registration comes with an empty pending save name, so the first startSaver is
                // not taken for a duplicate.
                pendingSaveFilename = "";
            }
        }
        // load receiver for receiving messages from the loader
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorrerel.fahd_arif2020.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.lorrerel.fahd_arif2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.lorrerel.fahd_arif2020.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.lorrerel.fahd_arif2020.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                pendingLoadFilename = "";
            }
        }
        // receiver for messages from the updater
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorrerel.fahd_arif2020.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.lorrerel.fahd_arif2020.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.lorrerel.fahd_arif2020.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }
    /**
     * Receivers are unregistered first, so no result arrives while the service is being torn down.
     * pendingSaveFilename is emptied before saveIfChanged, so the final save is not dropped as a
     * duplicate of one still running. That save runs while currentCache and currentKey are still
     * set.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // detach the listeners from the cache
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * The four action checks are independent ifs, and each reads its own extras. With
     * START_NOT_STICKY, Android does not restart a killed service with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lorrerel.fahd_arif2020.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.FILENAME");
            // A missing or empty filename falls back to currentKey. If both are empty, startSaver
            // receives an empty name and returns without saving.
            if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0) {
                key = currentKey;
            }
            // if it's a non-forced save, ignore it if nothing has changed since the save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.lorrerel.fahd_arif2020.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(key);
            }
        }
        if (action.equals("com.lorrerel.fahd_arif2020.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0) {
                key = currentKey;
            }
            // Only starts the loader; currentKey is left unchanged, so the result is applied only
            // if this key is, or becomes, currentKey.
            startLoader(key);
        }
        if (action.equals("com.lorrerel.fahd_arif2020.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lorrerel.fahd_arif2020.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lorrerel.fahd_arif2020.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorrerel.fahd_arif2020.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        // Removes one cached file by source URI from the current map; it does not delete a whole
        // cache.
        if (action.equals("com.lorrerel.fahd_arif2020.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // don't restart the service if it gets killed
        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.fahd_arif2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sends an error whose FILE extra is the empty string and which has no message extra.
     */
    void broadcastError() {
        broadcastError("");
    }
    void broadcastError(String key) {
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.fahd_arif2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent when download() finds the file already saved and still present on disk; no downloader
     * is started in that case.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.fahd_arif2020.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.fahd_arif2020.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.fahd_arif2020.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.fahd_arif2020.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.fahd_arif2020.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.fahd_arif2020.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.fahd_arif2020.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Null-safe in both the set and the URI; a null URI is never pending.
     */
    boolean isPending(String fromUri) {
        return (pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri));
    }
    /**
     * Creates the set on first use.
     */
    private void trackPendingUrl(String fromUri) {
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(fromUri);
    }
    /**
     * Skips an empty name and a load already pending for the same name. Any other name replaces
     * pendingLoadFilename, so later CANCELLED, FILE_NOT_FOUND or ERROR broadcasts for the earlier
     * name are ignored.
     */
    void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(pendingLoadFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.FILENAME", filename);
        pendingLoadFilename = filename;
        startService(intent);
        // the next key is being loaded now, so clear it.
        if (filename.equals(nextKey)) nextKey = "";
    }
    /**
     * A plain download: no overwrite and no autoplay.
     */
    @Override
    public boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }
    /**
     * Only-alert-once keeps the repeated progress updates from alerting again, and ongoing keeps
     * the user from swiping the notification away while downloads run.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Each call must be matched by exactly one decrement, either from hideForegroundNotification
     * or from a receiver's final result for that download.
     */
    private void showForegroundNotification(Notification notification) {
        // mark this download as active.
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Lowers the count raised for a download that was not started, leaving the foreground at zero.
     */
    private void hideForegroundNotification() {
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            stopForeground(true);
        }
    }
    /**
     * Returns true when the URI is already pending, already cached, or handed to the downloader.
     * Returns false when there is no map or URI, or when the network policy refuses. Every false
     * and already-cached exit first calls hideForegroundNotification to undo the count raised at
     * the start.
     */
    @Override
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // check if it's already pending
        if (isPending(fromUri)) return true;
        // go to the foreground, even if it might not get in the cache
        showForegroundNotification(getDownloadNotificationBuilder()
                .setContentText("")
                .build());
        // if cache is not loaded or invalid url, it's not going to work.
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            // With count 1 from the call above, this drops it back to 0 and leaves the foreground.
            hideForegroundNotification();
            return false;
        }
        // if it's already in the cache and the existing file exists, then we're done
        if (!overwrite && currentCache.isSaved(fromUri)) {
            // Example: a URI saved at a path that still exists becomes READY, ALREADY_IN_CACHE is
            // sent, and the count returns to where it was, all without starting any downloader.
            String toPath = currentCache.getPath(fromUri);
            // if it is vanished, let it go through and download to current cache.
            if (new File(toPath).exists()) {
                // already downloaded: mark it ready.
                currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                hideForegroundNotification();
                return true;
            }
        }
        // Checked only after the cache check, so files already cached are still reported when
        // downloads are not allowed.
        if (!NetworkPolicy.isDownloadAllowed()) {
            hideForegroundNotification();
            return false;
        }
        // Setting QUEUED fires the status listener, which both broadcasts the change and stamps it
        // as unsaved.
        currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        // make sure cache dir exists
        File dir = new File(currentCache.getDirectory());
        // mkdirs returns false when the directory already exists; the result is not checked.
        dir.mkdirs();
        // get a filename for it
        String filename = currentCache.newFileName(fromUri);
        currentCache.setFileName(fromUri, filename);
        // send it to the FileDownloader
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.TO_PATH", currentCache.getPath(fromUri));
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.AUTOPLAY", autoplay);
        // Stamping the key in use now means that, if the active cache switches before the download
        // ends, its DOWNLOADED no longer matches currentKey and is forwarded to the updater.
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.AUDIO_CACHE_FILENAME", currentKey);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) intent.putExtra("com.lorrerel.fahd_arif2020.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.OVERWRITE", overwrite);
        // text/html is sent as unacceptable while the Accept header asks for audio.
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.lorrerel.fahd_arif2020.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(intent);
        // The URI becomes pending only after the downloader was started; the count raised above
        // stays until a DOWNLOADED, CANCELLED or ERROR result lowers it.
        trackPendingUrl(fromUri);
        return true;
    }
    /**
     * Only asks the downloader to cancel. The count and the pending set change when the CANCELLED
     * broadcast comes back.
     */
    @Override
    public void cancelDownload(String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) return;
        // only queued or running downloads can be cancelled
        CacheItem.CacheState status = currentCache.getStatus(fromUri);
        if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING) return;
        // send a message to the FileDownloader
        Intent intent = new Intent("com.lorrerel.fahd_arif2020.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.AUDIO_CACHE_FILENAME", currentKey);
        startService(intent);
    }
    /**
     * Returns false when there is no map or key, when caching is not allowed, or when the URI is
     * not saved. Returns true when the path is empty, with nothing changed, when a background
     * delete started, or when the file was already gone.
     */
    @Override
    public boolean deleteCache(final String key) {
        if (currentCache == null || key == null || key.length() <= 0) return false;
        if (!NetworkPolicy.isCacheAllowed()) return false;
        if (!currentCache.isSaved(key)) return false;
        final String path = currentCache.getPath(key);
        if (path == null || path.length() <= 0) return true;
        // delete the file in the background
        if (new File(path).exists()) {
            final AudioCacheMap cache = currentCache;
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onComplete(boolean success) {
                    // Runs later, when the delete completes, against the map the file was
                    // deleted from, even once the service is destroyed.
                    if (success) {
                        cache.setSaved(key, false);
                        cache.setStatus(key, CacheItem.CacheState.READY);
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            // The task runs asynchronously, so true is returned before the outcome is known; the
            // outcome arrives through a DELETED or ERROR broadcast.
            task.execute(path);
        } else {
            // A file already missing from disk is marked unsaved and READY without any DELETED
            // broadcast.
            currentCache.setSaved(key, false);
            currentCache.setStatus(key, CacheItem.CacheState.READY);
        }
        return true;
    }
    /**
     * This and the other PendingConnection overrides below act on whichever map is current at the
     * time of the call; when there is none, the setters do nothing.
     */
    @Override
    public void setProgressAndStatus(String from, int progressBytes, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(from, progressBytes, status);
        }
    }
    @Override
    public void setProgress(String from, int progressBytes) {
        if (currentCache != null) {
            currentCache.setProgress(from, progressBytes);
        }
    }
    @Override
    public CacheItem getCacheItem(String fromUri) {
        // With no map, the caller gets CacheItem.empty() instead of null.
        return (currentCache != null) ? currentCache.getItem(fromUri) : CacheItem.empty();
    }
    @Override
    public void setStatus(String from, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(from, status);
        }
    }
    public final void setSaved(String from, boolean saved) {
        if (currentCache != null) {
            currentCache.setSaved(from, saved);
        }
    }
    /**
     * The getters return an empty string or false when there is no current map.
     */
    @Override
    public String getCacheDirectory() {
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }
    @Override
    public boolean isTracked(String from) {
        return (currentCache != null) ? currentCache.isTracked(from) : false;
    }
    @Override
    public boolean isSaved(String from) {
        return (currentCache != null) ? currentCache.isSaved(from) : false;
    }
    @Override
    public String getCachedPath(String from) {
        return (currentCache != null) ? currentCache.getPath(from) : "";
    }
    @Override
    public String getCacheFileName(String fromUri) {
        return (currentCache != null) ? currentCache.getFileName(fromUri) : "";
    }
    /**
     * Does nothing for an empty key or the key already active. With no current key, the target map
     * absorbs the current map's entries. Otherwise the current cache is saved under its old key
     * and the target is switched in without a merge. For example, switching from "a" to "b" saves
     * "a" and then uses the registered "b" map, or a new map loaded from disk.
     */
    @Override
    public void setActiveCache(String key) {
        if (key.length() <= 0) return;
        if (currentCache != null) {
            // if it's the same cache, do nothing
            if (key.equals(currentKey)) return;
            if (currentKey == null || currentKey.length() <= 0) {
                // if there's no current cache and there is a new cache, then it's easy
                switchCache(key, true);
                return;
            }
            // there is a current cache to save, so do that and load the other one.
            saveCurrentCache();
        }
        // Also reached when currentCache is null, in which case nothing is saved or merged.
        switchCache(key, false);
    }
    /**
     * Saves under currentKey only when hasUnsavedChanges is true; startSaver then drops the
     * request if the key is empty or a save with that name is already running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentKey, currentCache);
        }
    }
    private void saveCurrentCache() {
        // register the current cache under its name and save it. this fires a service.
        registerCache(currentKey, currentCache);
        startSaver(currentKey, currentCache);
    }
    /**
     * Saves the current map under any given name, which also registers that map under the name
     * through startSaver.
     */
    private void saveCache(String key) {
        startSaver(key, currentCache);
    }
    /**
     * With a registered map, that map gets both listeners, optionally absorbs the current map, and
     * becomes current. Without one, a new empty map becomes current and is registered, and the
     * loader is started to fill it; its LOADED result later runs switchCache again with the merge
     * flag. currentKey is set last in either case.
     */
    private void switchCache(String key, boolean loadRequested) {
        // make the cache of the given key the current one, creating and loading it if needed.
        AudioCacheMap targetCache = getCacheMap(key);
        if (targetCache == null) {
            // create a new map and load it
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            // assign the appropriate listeners.
            currentCache.statusListener = statusListener;
            registerCache(key, currentCache);
            // load the saved data.
            startLoader(key);
        } else {
            // put the delete listener
            targetCache.deleteListener = deleteListener;
            targetCache.statusListener = statusListener;
            // merge this cache, if available
            if (loadRequested && currentCache != null && targetCache != currentCache) {
                targetCache.mergeFrom(currentCache);
            }
            currentCache = targetCache;
        }
        // remember the active key.
        currentKey = key;
    }
    /**
     * Both times start at 0, so the result is false until the first status change or load.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Static, so every instance shares it. An empty or null key is ignored, and a null map removes
     * that key's entry.
     */
    public static void registerCache(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;
        if (map != null) {
            cacheMaps.put(key, map);
        } else {
            cacheMaps.remove(key);
        }
    }
    /**
     * Returns null for an empty key, for a registry that was never created, or for a name with no
     * map registered.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key == null || key.length() <= 0) return null;
        return (cacheMaps != null) ? cacheMaps.get(key) : null;
    }
    /**
     * The map is put in the registry under filename before the saver starts. The TIMESTAMP is the
     * save's start time, which SAVED later reports back. Only one save name is tracked, so
     * starting a different name makes the receiver ignore the earlier save's outcome.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null) return;
        // don't call a save if it's already saving.
        if (filename.equals(pendingSaveFilename)) return;
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, map);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.FILENAME", filename);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.TIMESTAMP", System.currentTimeMillis());
        pendingSaveFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * Reads the "notfound_" flag for the key from the service's private preferences; the flag
     * defaults to false, and empty keys are never marked.
     */
    private static boolean isNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) return false;
        boolean notFound = false;
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (sharedPreferences != null) {
            notFound = sharedPreferences.getBoolean("notfound_" + key, false);
        }
        return notFound;
    }
    /**
     * apply() writes in the background. Nothing in this class clears the flag once it is set.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + key, true);
        editor.apply();
    }
    /**
     * Skips an empty key, a key already marked not found, and the current key, since that one
     * cannot be merged into itself. The load result arrives in the MERGE_AND_DELETE branches of
     * the loader receiver, and pendingLoadFilename is left untouched.
     */
    public void mergeAndDeleteCache(String key) {
        // has it already been marked not found?
        if (key.length() <= 0 || isNotFound(this, key) || key.equals(currentKey)) return;
        // start the loader, but let it merge anyway and send the appropriate callback
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.FILENAME", key);
        intent.putExtra("com.lorrerel.fahd_arif2020.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }
}
