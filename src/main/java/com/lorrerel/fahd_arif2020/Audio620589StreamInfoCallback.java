package com.lorrerel.fahd_arif2020;

final class Audio620589StreamInfoCallback
	implements Callbacks.TrackCallback
{
	Audio620589StreamInfoCallback(Audio620589 activity, AudioItem item)
	{
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onMediaInfo(MediaInfo mediaInfo)
	{
		owner.showTrackInfo(item, mediaInfo);
	}

	@Override
	public final void onError(String errMsg, int responseCode)
	{
		// Only response codes -3 and -1 keep the message in lastHtml. Every other failure is
		// dropped.
		if(responseCode == -3 || responseCode == -1)
			owner.lastHtml = errMsg;
	}

	final Audio620589 owner;
	final AudioItem item;
}
