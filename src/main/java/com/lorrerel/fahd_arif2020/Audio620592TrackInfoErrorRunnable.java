/*
 * Run when track info for Audio620592 can't be fetched, with the unable_to_get_track_info message
 * as the only feedback.
 */
package com.lorrerel.fahd_arif2020;

import android.widget.Toast;

final class Audio620592TrackInfoErrorRunnable
	implements Runnable {
	final Audio620592	owner;

	Audio620592TrackInfoErrorRunnable(Audio620592 a) {
		owner = a;
	}

	@Override
	public final void run() {
		// Swaps dialog 3 for a long toast; no info dialog is shown.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
