package com.lorrerel.fahd_arif2020;

import android.widget.Toast;

final class Audio620589$19
	implements Runnable
{

	Audio620589$19(Audio620589 activity)
	{
		this$0 = activity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Closes dialog 3 first. The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio620589 this$0;
}
