/*
 * Delivers stream-info results for one AudioItem to Audio620589: media info is shown through
 * showTrackInfo with that item, and an HTTP-status or bad-page error leaves the URL in
 * lastBadHtml.
 */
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
	public final void onError(String url, int code)
	{
		// Only a bad page or an HTTP error status keep the URL in lastBadHtml; an I/O failure may
		// pass, so it is not kept.
		if(code == StreamInfoTask.ERROR_HTTP_STATUS || code == StreamInfoTask.ERROR_BAD_PAGE)
			owner.lastBadHtml = url;
	}

	final Audio620589 owner;
	final AudioItem item;
}
