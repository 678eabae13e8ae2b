/*
 * Answers STREAM as the player type for every context; the context argument is never read.
 */
package com.lorrerel.fahd_arif2020;

import android.content.Context;

/** Player preferences; nothing in the app stores another player type than STREAM. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
