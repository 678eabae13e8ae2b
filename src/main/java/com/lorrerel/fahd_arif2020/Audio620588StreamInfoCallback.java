package com.lorrerel.fahd_arif2020;

/**
 * Forwards media info for one item to the owner; only selected error codes are kept.
 */
final class Audio620588StreamInfoCallback implements Callbacks.TrackCallback {
    final Audio620588 owner;
    final AudioItem item;

    Audio620588StreamInfoCallback(Audio620588 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Only error codes -3 and -1 store their message in lastBadHtml; all other codes are
        // ignored.
        if ((code == -3) || (code == -1))
            this.owner.lastBadHtml = message;
    }

    @Override
    public final void onMediaInfo(MediaInfo mediaInfo) {
        this.owner.showTrackInfo(this.item, mediaInfo);
    }
}
