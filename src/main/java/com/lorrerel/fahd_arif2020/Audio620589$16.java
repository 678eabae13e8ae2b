package com.lorrerel.fahd_arif2020;

final class Audio620589$16
	implements Callbacks.TrackCallback
{
	Audio620589$16(Audio620589 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onMediaInfo(MediaInfo html)
	{
		this$0.showTrackInfo(val$item, html);
	}

	@Override
	public final void onError(String errMsg, int responseCode)
	{
		// Only response codes -3 and -1 keep the message in lastHtml. Every other failure is
		// dropped.
		if(responseCode == -3 || responseCode == -1)
			this$0.lastHtml = errMsg;
	}

	final Audio620589 this$0;
	final AudioItem val$item;
}
