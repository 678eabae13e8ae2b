package com.lorrerel.fahd_arif2020;

final class Audio620589$16
	implements StreamInfoTask.ProgressListener
{
	Audio620589$16(Audio620589 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onDataReceived(TrackData html)
	{
		Audio620589.access$3300(this$0, val$item, html);
	}

	@Override
	public final void onFailure(String errMsg, int responseCode)
	{
		// Only response codes -3 and -1 keep the message in lastHtml. Every other failure is
		// dropped.
		if(responseCode == -3 || responseCode == -1)
			this$0.lastHtml = errMsg;
	}

	final Audio620589 this$0;
	final AudioItem val$item;
}
