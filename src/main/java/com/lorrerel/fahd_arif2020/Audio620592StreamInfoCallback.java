/*
 * Delivers stream-info results for one AudioItem to Audio620592: media info is shown through
 * showTrackInfo with that item, and an HTTP-status or bad-page error leaves the URL in
 * lastBadHtml.
 */
package com.lorrerel.fahd_arif2020;

final class Audio620592StreamInfoCallback
	implements Callbacks.TrackCallback {
	final Audio620592	owner;

    final AudioItem item;
	Audio620592StreamInfoCallback(Audio620592 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onMediaInfo(MediaInfo mediaInfo) {
		owner.showTrackInfo(item, mediaInfo);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only a bad page or an HTTP error status keep the URL in lastBadHtml; an I/O failure may
		// pass, so it is not kept.
		if ((code == StreamInfoTask.ERROR_HTTP_STATUS) || (code == StreamInfoTask.ERROR_BAD_PAGE))
			owner.lastBadHtml = url;
	}
}
