/*
 * Holds an ordered list of AudioItem tracks with a current index, repeat-aware navigation and
 * in-place shuffling through one shared Random. Builder turns parallel resource arrays into
 * entries and in build() expands each podcast entry into its RSS feed's episodes, so with a
 * podcast it must run off the main thread; another thread may cancel it through volatile flags.
 * PlaylistStore writes a playlist as JSON to private app storage and reads it back, recording
 * progress and cancellation in a volatile state field.
 */
package com.lorrerel.fahd_arif2020;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index and its shuffle and repeat modes. Built by
 * Playlist.Builder from a screen's track arrays, or read back from a saved file by PlaylistStore.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    public enum AdvanceReason {
        MANUAL
    }

    // Shared by every shuffle. Created by checkState.
    private static Random random;

    public String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String imageName;
    // Asset sub-folder: the part of the id before the first '/'.
    public String folder;
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Only build() and fromJson add tracks; shuffle reorders them in place.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no track is selected, and getCurrentItem then returns null; setCurrentIndex stores
     * any value, so readers go through isValidIndex.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * "rock/best" gives "rock"; an id without a slash, or a null id, gives null.
     */
    private static String folderOf(String id) {
        int slash = id != null ? id.indexOf('/') : -1;
        return slash >= 0 ? id.substring(0, slash) : null;
    }

    /**
     * True when the track arrays hold a podcast entry with a file, which has to be expanded from
     * its feed.
     */
    public static boolean isExpandable(Context c, int trackTypesResId, int trackFilesResId) {
        String[] types;
        String[] files;
        try {
            types = c.getResources().getStringArray(trackTypesResId);
            files = c.getResources().getStringArray(trackFilesResId);
        } catch (Resources.NotFoundException e) {
            return false;
        }
        // Only indices present in both arrays are checked, and a missing array resource means not
        // expandable rather than an exception.
        int count = Math.min(types.length, files.length);
        for (int i = 0; i < count; i++) {
            // An entry with an empty file is skipped even when its type is podcast.
            if (files[i] != null && files[i].length() > 0
                    && AudioItem.SourceType.parse(types[i], files[i]) == AudioItem.SourceType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    // Makes sure the shuffle's random generator exists; it is seeded from the clock.
    public static void checkState() {
        // Created once and then reused by every playlist's shuffle.
        if (random == null) {
            random = new Random(System.nanoTime());
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    // Pause and stop act only on the current track.
    public boolean isPlayable(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    public String getItemUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    // Steps back; the first track wraps to the last only when all tracks repeat.
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // From -1, previous selects the first track; at index 0 it stays put unless repeat is
        // ALL_TRACKS, in which case 3 tracks go to index 2.
        if (currentIndex < 0) {
            currentIndex = 0;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        }
    }

    // A manual step moves on even when one track repeats; the last track wraps only when all
    // tracks repeat.
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        // From -1 this selects index 0. With 3 tracks at index 2 it stays at 2 under OFF or
        // ONE_TRACK and goes to 0 under ALL_TRACKS.
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
    }

    // Reorders this list in place; the current track stays current at its new index.
    public void shuffle() {
        checkState();
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            // Looks the saved item up again, so the index follows the current track to its new
            // position.
            currentIndex = items.indexOf(current);
        }
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, with null matching null, so two playlists from the same screen match
        // even with different tracks or order.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    // The very same object.
    public boolean isEquivalent(Object other) {
        return other == this;
    }

    /**
     * Order matters: tracks are compared pairwise by index with AudioItem.areSameTrack, so the
     * same tracks in another shuffle order do not match.
     */
    public boolean hasSameTracks(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses AudioItem.isSameAs and returns the first match, or -1.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing and gives -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Collects track entries and builds a Playlist from them. A podcast entry is replaced by the
     * episodes of its RSS feed, so build() does network I/O only when the entries hold one.
     */
    public static class Builder {
        /**
         * Applied separately to connecting and to each read of a feed.
         */
        private static final int TIMEOUT_MS = 15000;
        /**
         * The first run of four consecutive digits in the pubDate text is kept as the year; no
         * match leaves the year null.
         */
        private static final Pattern YEAR = Pattern.compile("\\d{4}");

        public String id;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        public String description;
        public String category;
        public String author;
        public String imageName;

        private final String title;
        private final List<AudioItem> entries = new ArrayList<>();
        /**
         * Volatile so a cancel from another thread reaches the building thread, and the state
         * queries read current values.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;

        public Builder(Context c) {
            this.title = null;
        }

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Builder withResources(Context c, int filesResId, int titlesResId, int descriptionsResId,
                                     int trackTypesResId) {
            Resources resources = c.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // files drives the count; a shorter or null titles, descriptions or types array leaves
            // those fields null, because elementAt returns null past its end.
            for (int i = 0; i < files.length; i++) {
                AudioItem item = new AudioItem();
                item.uri = files[i];
                item.title = elementAt(titles, i);
                item.description = elementAt(descriptions, i);
                item.source = AudioItem.SourceType.parse(elementAt(trackTypes, i), files[i]);
                entries.add(item);
            }
            return this;
        }

        private static String elementAt(String[] array, int i) {
            return array != null && i < array.length ? array[i] : null;
        }

        /**
         * Returns null when cancelled or when a podcast feed cannot be fetched or parsed.
         */
        public Playlist build() {
            // started never goes back to false, so a builder is pending only before its first
            // build().
            started = true;
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.title = title;
                playlist.folder = folderOf(id);
                playlist.description = description;
                playlist.category = category;
                playlist.author = author;
                playlist.imageName = imageName;
                playlist.ownerClassName = ownerClassName;
                // Builder modes that are not set keep the playlist's defaults, SEQUENTIAL and OFF.
                if (shuffleMode != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (repeatMode != null) {
                    playlist.repeatMode = repeatMode;
                }
                for (AudioItem entry : entries) {
                    // Cancellation is checked before each entry and once more at the end, so a
                    // cancel during the last feed still yields null.
                    if (cancelled) {
                        return null;
                    }
                    if (entry.source == AudioItem.SourceType.PODCAST) {
                        List<AudioItem> episodes = readFeed(entry.uri);
                        // One failed feed fails the whole build rather than dropping that entry.
                        if (episodes == null) {
                            return null;
                        }
                        // The episodes take the podcast entry's place in the order.
                        playlist.items.addAll(episodes);
                    } else {
                        playlist.items.add(entry);
                    }
                }
                return cancelled ? null : playlist;
            } finally {
                // running is cleared on every exit, including the null returns and exceptions.
                running = false;
            }
        }

        // The episodes of an RSS 2.0 feed, one per item with an enclosure; null on failure or
        // cancel.
        private List<AudioItem> readFeed(String feedUrl) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // Any status other than 200 fails the feed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    return parseFeed(in);
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, prefixed names arrive as written, so "itunes:author"
            // matches literally.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take it from the document itself.
            parser.setInput(in, null);
            List<AudioItem> episodes = new ArrayList<>();
            String album = null;
            String artist = null;
            // Depth of the first channel element, or -1 until one is found; the channel's children
            // sit one level deeper and an item's fields two levels deeper, so rss 1, channel 2,
            // item 3 and item title 4.
            int channelDepth = -1;
            AudioItem episode = null;
            String enclosure = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    int depth = parser.getDepth();
                    // Only the first channel counts; a later one is treated like any other
                    // element.
                    if ("channel".equals(name) && channelDepth < 0) {
                        channelDepth = depth;
                    } else if (channelDepth > 0 && depth == channelDepth + 1) {
                        if ("item".equals(name)) {
                            episode = new AudioItem();
                            enclosure = null;
                        } else if ("title".equals(name)) {
                            album = parser.nextText();
                        } else if ("itunes:author".equals(name)) {
                            artist = parser.nextText();
                        }
                    } else if (episode != null && depth == channelDepth + 2) {
                        if ("title".equals(name)) {
                            episode.title = parser.nextText();
                        } else if ("description".equals(name)) {
                            episode.description = parser.nextText();
                        } else if ("pubDate".equals(name)) {
                            Matcher year = YEAR.matcher(parser.nextText());
                            episode.year = year.find() ? year.group() : null;
                        } else if ("enclosure".equals(name)) {
                            // Takes the enclosure's url attribute; a second enclosure in the same
                            // item replaces the first.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && episode != null && "item".equals(parser.getName())
                        && parser.getDepth() == channelDepth + 1) {
                    // A finished item is kept only if it had an enclosure, whose url becomes the
                    // playable URI; items without one are dropped.
                    if (enclosure != null) {
                        episode.uri = enclosure;
                        episode.source = AudioItem.SourceType.URL;
                        episodes.add(episode);
                    }
                    episode = null;
                    // Cancel is polled once per finished item, so a long feed stops early with
                    // null.
                    if (cancelled) {
                        return null;
                    }
                }
                event = parser.next();
            }
            // Album and artist are applied after parsing, since the channel fields may come after
            // the items.
            for (AudioItem item : episodes) {
                item.album = album;
                item.artist = artist;
            }
            return episodes;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        // Created, build() not started yet.
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files.
     */
    public static class PlaylistStore {
        public enum StoreState {
            IDLE, LOADING, SAVING, DONE, ERROR, CANCELLED
        }

        // Written from the main thread to cancel a load.
        public volatile StoreState state = StoreState.IDLE;
        // Save time, ms since the epoch.
        public long timestamp;

        /**
         * Set by the constructor or by a successful load; toPlaylist returns it, or null if
         * neither happened.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist p) {
            this.playlist = p;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for a failed read.
         * Unreadable content does not throw: it leaves the state ERROR.
         */
        public void load(Context c, String filename) throws IOException {
            // A store cancelled before load does nothing and keeps its previous playlist.
            if (state == StoreState.CANCELLED) {
                return;
            }
            state = StoreState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // A cancel seen between chunks abandons the read; try-with-resources still
                    // closes the stream, and the state stays CANCELLED.
                    if (state == StoreState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            } catch (IOException e) {
                // A read failure, including FileNotFoundException, sets ERROR unless a cancel came
                // first, and is then rethrown.
                if (state != StoreState.CANCELLED) {
                    state = StoreState.ERROR;
                }
                throw e;
            }
            try {
                // Decoded as UTF-8 to match save. A missing timestamp, mode or items key, or an
                // unknown enum name, throws and ends in ERROR; fromJson sets timestamp as it goes,
                // even when the result is then discarded.
                Playlist read = fromJson(new JSONObject(bytes.toString("UTF-8")));
                // A cancel that arrives during parsing discards the result, so a cancelled load
                // never replaces the playlist.
                if (state != StoreState.CANCELLED) {
                    playlist = read;
                    state = StoreState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                if (state != StoreState.CANCELLED) {
                    state = StoreState.ERROR;
                }
            }
        }

        public Playlist toPlaylist(Context c) {
            return playlist;
        }

        public void save(Context c, String filename) throws IOException {
            state = StoreState.SAVING;
            // The timestamp is taken before writing because toJson stores it in the file.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file of this name.
            try (OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
                state = StoreState.DONE;
            } catch (JSONException e) {
                // JSON failures are wrapped so that callers handle a single exception type.
                state = StoreState.ERROR;
                throw new IOException(e);
            } catch (IOException e) {
                state = StoreState.ERROR;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasError() {
            return state == StoreState.ERROR;
        }

        public boolean isLoading() {
            return state == StoreState.LOADING;
        }

        public boolean isSaving() {
            return state == StoreState.SAVING;
        }

        private JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // ownerClassName, folder and playbackState are not stored; fromJson rebuilds folder
            // from the id.
            json.put("timestamp", timestamp);
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("description", p.description);
            json.put("category", p.category);
            json.put("author", p.author);
            json.put("imageName", p.imageName);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            // The index refers to the items in their current, possibly shuffled, order, which is
            // the order written below.
            json.put("currentIndex", p.currentIndex);
            JSONArray array = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("source", item.source != null ? item.source.name() : null);
                array.put(track);
            }
            json.put("items", array);
            return json;
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            // A file without a timestamp fails the whole read with JSONException.
            timestamp = json.getLong("timestamp");
            Playlist p = new Playlist();
            p.id = optString(json, "id");
            p.folder = folderOf(p.id);
            p.title = optString(json, "title");
            p.description = optString(json, "description");
            p.category = optString(json, "category");
            p.author = optString(json, "author");
            p.imageName = optString(json, "imageName");
            // valueOf throws IllegalArgumentException for an unknown name, which load turns into
            // ERROR.
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject track = array.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.uri = optString(track, "uri");
                item.title = optString(track, "title");
                item.description = optString(track, "description");
                item.artist = optString(track, "artist");
                item.album = optString(track, "album");
                item.year = optString(track, "year");
                String source = optString(track, "source");
                // A stored source name must match a SourceType constant, or the read fails the
                // same way.
                item.source = source != null ? AudioItem.SourceType.valueOf(source) : null;
                p.items.add(item);
            }
            // Read as saved; it refers to the order of the items array just read.
            p.currentIndex = json.getInt("currentIndex");
            return p;
        }

        // Null for a missing key, as a null field is not written.
        private static String optString(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
