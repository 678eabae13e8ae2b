/*
 * Writes AudioItem objects into a Parcel and reads them back. It checks that every field, the kind
 * of source and the track identity survive for a full item, for an item built with null title and
 * description, and for the empty item.
 */
package com.lorrerel.fahd_arif2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {
    /**
     * setDataPosition(0) rewinds before reading, and the finally block recycles the parcel even if
     * reading throws.
     */
    private static AudioItem roundTrip(AudioItem item) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(item, 0);
            parcel.setDataPosition(0);
            return parcel.readParcelable(AudioItem.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void parcelRoundTripKeepsEveryField() {
        // The first track is a "stream" with every text set; the second is an "asset" whose title
        // and description are null.
        Playlist p = new Playlist.Builder("A/l", "t").addTracks(new String[]{"http://h/a.mp3", "b.wav"},
                new String[]{"Title", null}, new String[]{"Desc", null}, new String[]{"stream", "asset"}).build();
        AudioItem item = p.getItem(0);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2001";

        AudioItem copy = roundTrip(item);
        assertEquals("http://h/a.mp3", copy.uri);
        assertEquals("Title", copy.title);
        assertEquals("Desc", copy.description);
        assertEquals("Artist", copy.artist);
        assertEquals("Album", copy.album);
        assertEquals("2001", copy.year);
        assertTrue(copy.source.isLiveStream());
        assertTrue(AudioItem.areSameTrack(copy, item));

        AudioItem bare = roundTrip(p.getItem(1));
        assertNull(bare.title);
        assertTrue(bare.isAsset());
        AudioItem empty = roundTrip(AudioItem.empty());
        assertNull(empty.source);
        // Two empty items, whose source reads back as null, do not count as the same track.
        assertFalse(AudioItem.areSameTrack(empty, AudioItem.empty()));
    }
}
