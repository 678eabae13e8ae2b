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
	public final void onError(String result, int statusCode){
		// Only codes -3 and -1 keep the result in lastBadHtml; other errors are dropped here.
		if(statusCode == -3 || statusCode == -1)
			owner.lastBadHtml = result;

	}

}
