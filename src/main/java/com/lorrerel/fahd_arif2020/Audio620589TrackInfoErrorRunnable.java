/*
 * Run when track info can't be fetched: removes dialog 3 and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.lorrerel.fahd_arif2020;

import android.widget.Toast;

final class Audio620589TrackInfoErrorRunnable
	implements Runnable
{

	Audio620589TrackInfoErrorRunnable(Audio620589 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio620589 owner;
}
