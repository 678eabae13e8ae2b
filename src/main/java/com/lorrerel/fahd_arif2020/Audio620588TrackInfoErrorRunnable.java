/*
 * Run when track info can't be fetched: removes dialog 3 and shows the unable_to_get_track_info
 * message as a long toast, with no info dialog.
 */
package com.lorrerel.fahd_arif2020;

import android.widget.Toast;

final class Audio620588TrackInfoErrorRunnable implements Runnable {
    final Audio620588 owner;

    Audio620588TrackInfoErrorRunnable(Audio620588 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
