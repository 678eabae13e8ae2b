package com.lorrerel.fahd_arif2020;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info can't be
 * fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio620585 outer;

    TrackInfoErrorRunnable(final Audio620585 audio) { this.outer = audio; }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
