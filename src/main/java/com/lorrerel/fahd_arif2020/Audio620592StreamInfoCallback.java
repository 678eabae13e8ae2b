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
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 are kept as the owner's last error; other messages are dropped.
		if ((code == -3) || (code == -1))
			owner.lastBadHtml = message;
	}
}
