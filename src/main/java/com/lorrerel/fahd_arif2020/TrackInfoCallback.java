package com.lorrerel.fahd_arif2020;

final class TrackInfoCallback implements Callbacks.TrackCallback {
	final Audio620590 owner;
	final AudioItem item;

	TrackInfoCallback(Audio620590 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onMediaInfo(MediaInfo metadata){
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int statusCode){
		// Only a bad page or an HTTP error status keep the URL in lastBadHtml; an I/O failure may
		// pass, so it is not kept.
		if(statusCode == StreamInfoTask.ERROR_HTTP_STATUS || statusCode == StreamInfoTask.ERROR_BAD_PAGE)
			owner.lastBadHtml = url;

	}

}
