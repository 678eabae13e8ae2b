package com.lorrerel.fahd_arif2020;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest {

    private static final String CACHED = "http://localhost:8765/cached.mp3";
    private static final String DOWNLOADING = "http://localhost:8765/downloading.mp3";
    private static final String UNCACHED = "http://localhost:8765/uncached.mp3";
    private static final String LIVE = "http://localhost:8765/live";

    private Activity activity;
    private Playlist playlist;
    private TrackListAdapter adapter;
    private RecyclerView list;
    private final List<Integer> clicks = new ArrayList<>();
    private final List<Integer> screenMenus = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheMap cache = new AudioCacheMap(1024, null);
        cache.setStatus(CACHED, CacheItem.CacheState.DOWNLOADED);
        cache.setSaved(CACHED, true);
        cache.setProgress(CACHED, 5000);
        cache.setStatus(DOWNLOADING, CacheItem.CacheState.DOWNLOADING);
        AudioCacheService.registerCache("audio_cache.dat", cache);

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        playlist = new Playlist.Builder(activity).addTracks(
                new String[] {CACHED, DOWNLOADING, UNCACHED, LIVE},
                new String[] {"Cached", "Downloading", "", "Live"},
                new String[] {"", "", "", "Radio"},
                new String[] {"url", "url", "url", "stream"}).build();
        playlist.setCurrentIndex(3);
        playlist.playbackState = AudioService.PlaybackState.Playing;

        adapter = new TrackListAdapter(activity, clicks::add, (menu, position) -> screenMenus.add(position),
                playlist, R.layout.audio_list_row_audio620585);
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        layout();
    }

    @After
    public void tearDown() {
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private void layout() {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's state icon resource, 0 when the icon is not shown. */
    private int mark(int position) {
        ImageView icon = row(position).findViewById(R.id.row_state_icon);
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    /** Groups of the row's context menu, built the way a long press builds it. */
    private List<Integer> groups(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        assertEquals(position, (int) screenMenus.get(screenMenus.size() - 1));
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void rowsMarkPlaybackOfCurrentTrackElseCacheState() {
        assertEquals(android.R.drawable.stat_sys_download_done, mark(0));
        assertEquals(android.R.drawable.stat_sys_download, mark(1));
        assertEquals(0, mark(2));
        assertEquals(android.R.drawable.ic_media_play, mark(3));

        playlist.playbackState = AudioService.PlaybackState.Paused;
        adapter.setPlaylist(playlist);
        layout();
        assertEquals(android.R.drawable.ic_media_pause, mark(3));

        playlist.playbackState = AudioService.PlaybackState.Stopped;
        adapter.setPlaylist(playlist);
        layout();
        assertEquals(0, mark(3));

        row(2).performClick();
        assertEquals(Arrays.asList(2), clicks);
    }

    @Test
    public void menuOffersOnlyGroupsWhoseHandlerCanAct() {
        // cached with a stored position, downloading, uncached, live and playing
        assertEquals(Arrays.asList(14, 18, 19), groups(0));
        assertEquals(Arrays.asList(13, 14), groups(1));
        assertEquals(Arrays.asList(11, 12, 14), groups(2));
        assertEquals(Arrays.asList(16, 17), groups(3));

        playlist.playbackState = AudioService.PlaybackState.Paused;
        assertEquals(Arrays.asList(15, 17), groups(3));

        // Without usable storage nothing is downloaded or deleted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(Arrays.asList(14, 18), groups(0));
        assertEquals(Arrays.asList(14), groups(2));
    }
}
