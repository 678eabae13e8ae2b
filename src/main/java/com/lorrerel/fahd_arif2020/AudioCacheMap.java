/*
 * Tracks downloaded audio per source URI. Each CacheItem holds a file name, a pinned flag, a state
 * and progress, kept in an access-ordered LinkedHashMap so iteration starts at the least recently
 * used entry. Setters create entries through obtain and put, which push entries beyond the
 * capacity into a list. deleteFiles handles that list once the lock is released, and status
 * changes reach statusListener the same way. writeTo and readFrom store the map as a versioned
 * binary stream, and mergeFrom folds another map in.
 */
package com.lorrerel.fahd_arif2020;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory audio cache: source URI to CacheItem, kept in least-recently-used order and
 * bounded by a capacity. Every method holds the map's lock; listeners are called after it is
 * released. A null URI counts as untracked and setters ignore it.
 */
public class AudioCacheMap {
    /**
     * Told once per deletion started for an evicted entry, with the entry's key, the full path and
     * whether deleting succeeded.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }
    /**
     * With capacity 0 every put evicts at once, so this map never keeps an entry.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /**
     * readFrom rejects any other version, so a change to the layout writeTo produces needs a new
     * number.
     */
    private static final int FORMAT_VERSION = 1;

    private final int capacity;
    /**
     * Access order means get and put move an entry to the end, so the eldest is the least recently
     * used. Because get changes the order, even reads take the lock. containsKey does not change
     * the order.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Set directly without the lock. deleteFiles reads it when each deletion completes, not at
     * eviction.
     */
    public DeleteListener deleteListener;
    /**
     * update reads it under the lock and calls it after the lock is released.
     */
    public PendingConnection.StatusListener statusListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }
    /**
     * Does not count as a use: containsKey leaves the access order unchanged.
     */
    public boolean isTracked(String uri) {
        synchronized (this) {
            return items.containsKey(uri);
        }
    }
    /**
     * Creates the entry when absent and keeps its progress as it is.
     */
    public void setStatus(String uri, CacheItem.CacheState s) {
        update(uri, false, 0, s);
    }
    public CacheItem.CacheState getStatus(String uri) {
        synchronized (this) {
            CacheItem item = items.get(uri);
            return (item != null) ? item.state : CacheItem.CacheState.NONE;
        }
    }
    /**
     * A null URI is ignored. Otherwise the entry is created when absent, which may evict another
     * entry.
     */
    public void setSaved(String uri, boolean saved) {
        if (uri == null) return;
        List<Map.Entry<String, CacheItem>> evicted;
        synchronized (this) {
            evicted = new ArrayList<>();
            obtain(uri, evicted).pinned = saved;
        }
        deleteFiles(evicted);
    }
    public boolean isSaved(String uri) {
        synchronized (this) {
            CacheItem item = items.get(uri);
            return item != null && item.pinned;
        }
    }
    /**
     * The folder that holds the downloads: the app's external files folder plus audio_cache.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lorrerel.fahd_arif2020/files/audio_cache").getAbsolutePath();
    }
    /**
     * A name for a new download of uri, from the URI's last path segment, that no file in the
     * directory and no entry of the map uses yet.
     */
    public String newFileName(String uri) {
        // Example: a last segment "song 1.mp3" becomes "song_1.mp3", with base "song_1" and
        // extension ".mp3". If that name is taken, "song_1-1.mp3" is tried next, then
        // "song_1-2.mp3". A name whose only dot is its first character keeps no extension.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name != null) name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name == null || name.isEmpty()) name = "audio";
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String ext = (dot > 0) ? name.substring(dot) : "";
        File dir = new File(getDirectory());
        // Nothing is reserved: until setFileName stores the name, another call can return the same
        // one.
        synchronized (this) {
            String candidate = name;
            // isNameInUse scans the map, so it runs inside the lock.
            for (int n = 1; new File(dir, candidate).exists() || isNameInUse(candidate); n++) {
                candidate = base + "-" + n + ext;
            }
            return candidate;
        }
    }
    /**
     * A null URI is ignored. Otherwise the entry is created when absent, which may evict another
     * entry.
     */
    public void setFileName(String uri, String fileName) {
        if (uri == null) return;
        List<Map.Entry<String, CacheItem>> evicted;
        synchronized (this) {
            evicted = new ArrayList<>();
            obtain(uri, evicted).path = fileName;
        }
        deleteFiles(evicted);
    }
    /**
     * Returns "" for an untracked URI. A hit counts as a use and moves the entry to the newest
     * end.
     */
    public String getFileName(String uri) {
        synchronized (this) {
            CacheItem item = items.get(uri);
            return (item != null) ? item.path : "";
        }
    }
    /**
     * The full path of a tracked URI's file, or of a bare file name (a key without '/'). Returns ""
     * for an untracked URI or an empty name.
     */
    public String getPath(String key) {
        if (key == null) return "";
        String name;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null) {
                name = item.path;
            } else if (key.indexOf('/') < 0) {
                name = key;
            } else {
                name = "";
            }
        }
        // Example: an untracked key "a.mp3" gives the directory plus "/a.mp3", while an untracked
        // key holding '/' gives "". getDirectory is called after the lock is released.
        if (name.length() <= 0) return "";
        return getDirectory() + "/" + name;
    }
    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState s) {
        update(uri, true, progress, s);
    }
    // Creates the entry when absent and tells the status listener when the state changed.
    private void update(String uri, boolean setProgress, int progress, CacheItem.CacheState s) {
        if (uri == null) return;
        boolean changed;
        PendingConnection.StatusListener l;
        List<Map.Entry<String, CacheItem>> evicted;
        synchronized (this) {
            evicted = new ArrayList<>();
            CacheItem item = obtain(uri, evicted);
            if (setProgress) item.progress = progress;
            // Compared before assigning, so setting the same state twice notifies only once.
            changed = (item.state != s);
            item.state = s;
            l = statusListener;
        }
        // Evicted files are queued for deletion before the status listener is told.
        deleteFiles(evicted);
        if (changed && l != null) {
            l.onStatusChanged(uri, s);
        }
    }
    /**
     * Unlike setProgressAndStatus, never creates an entry and never notifies; an untracked or null
     * URI is a no-op.
     */
    public void setProgress(String uri, int progress) {
        synchronized (this) {
            CacheItem item = items.get(uri);
            if (item != null) item.progress = progress;
        }
    }
    /**
     * A snapshot of the entry, or an empty item.
     */
    public CacheItem getItem(String uri) {
        synchronized (this) {
            CacheItem item = items.get(uri);
            return (item != null) ? new CacheItem(item) : CacheItem.empty();
        }
    }
    /**
     * Copies every entry of other into this map; other's entries win.
     */
    public void mergeFrom(AudioCacheMap other) {
        // other's snapshot is taken under other's lock, and this lock is taken only after that one
        // is released. No thread holds both, so two maps merging into each other can't deadlock.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        List<Map.Entry<String, CacheItem>> evicted;
        synchronized (this) {
            evicted = new ArrayList<>();
            // Entries are put eldest first, so other's most recent entries also end up most recent
            // here. When the capacity is exceeded, this map's older entries go first.
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Replacing an existing key does not add the old item to evicted, so its file is
                // not queued for deletion.
                put(entry.getKey(), entry.getValue(), evicted);
            }
        }
        deleteFiles(evicted);
    }
    /**
     * Writes version 1, the count and then each entry, eldest first: uri, path, pinned, state
     * name and progress.
     */
    public void writeTo(OutputStream out) throws IOException {
        // Works on a snapshot, so the stream is written without holding the lock. The stream is
        // flushed but not closed.
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(FORMAT_VERSION);
        data.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            // writeUTF throws UTFDataFormatException for a string longer than 65535 encoded bytes.
            data.writeUTF(entry.getKey());
            data.writeUTF(item.path);
            data.writeBoolean(item.pinned);
            data.writeUTF(item.state.name());
            data.writeInt(item.progress);
        }
        data.flush();
    }
    public static AudioCacheMap readFrom(InputStream in, int capacity) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int version = data.readInt();
        if (version != FORMAT_VERSION) throw new IOException("Unknown cache format " + version);
        int count = data.readInt();
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        // Fields are read in the order writeTo writes them. A negative count reads no entries.
        for (int i = 0; i < count; i++) {
            String uri = data.readUTF();
            CacheItem item = new CacheItem();
            item.path = data.readUTF();
            item.pinned = data.readBoolean();
            String state = data.readUTF();
            item.progress = data.readInt();
            // An unknown state name becomes NONE instead of failing the load.
            try {
                item.state = CacheItem.CacheState.valueOf(state);
            } catch (IllegalArgumentException e) {
                item.state = CacheItem.CacheState.NONE;
            }
            map.put(uri, item, evicted);
        }
        // The new map has no delete listener, so nobody is told about deletions started here.
        map.deleteFiles(evicted);
        return map;
    }
    /**
     * A synchronized method locks this, the same lock the synchronized blocks use.
     */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), new CacheItem(entry.getValue())));
        }
        return entries;
    }
    /**
     * Only called with the lock held; a linear scan over every entry's file name.
     */
    private boolean isNameInUse(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.path)) return true;
        }
        return false;
    }
    // Called with the lock held: the entry for uri, created when absent.
    private CacheItem obtain(String uri, List<Map.Entry<String, CacheItem>> evicted) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            put(uri, item, evicted);
        }
        return item;
    }
    // Called with the lock held (or on a map not yet shared): drops the eldest entries beyond the capacity into evicted.
    private void put(String uri, CacheItem item, List<Map.Entry<String, CacheItem>> evicted) {
        items.put(uri, item);
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > capacity) {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            evicted.add(eldest);
        }
    }
    // Called without the lock: deletes the files kept for evicted entries.
    private void deleteFiles(List<Map.Entry<String, CacheItem>> evicted) {
        for (Map.Entry<String, CacheItem> entry : evicted) {
            CacheItem item = entry.getValue();
            if (!item.pinned || item.path.length() <= 0) continue;
            final String key = entry.getKey();
            final String path = getDirectory() + "/" + item.path;
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onComplete(boolean success) {
                    DeleteListener l = deleteListener;
                    if (l != null) {
                        l.onFileDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }
}
