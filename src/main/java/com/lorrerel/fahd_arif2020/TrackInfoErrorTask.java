/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the owner
 * as the context.
 */
package com.lorrerel.fahd_arif2020;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio620590 owner;

	TrackInfoErrorTask(Audio620590 owner){
		this.owner = owner;
	}
	@Override
	public final void run(){
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
