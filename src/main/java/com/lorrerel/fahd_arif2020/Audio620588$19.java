package com.lorrerel.fahd_arif2020;

import android.widget.Toast;

final class Audio620588$19 implements Runnable {
    final Audio620588 owner;

    Audio620588$19(Audio620588 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info,
                1).show();
    }
}
