package com.lorrerel.fahd_arif2020;

/**
 * Forwards media info for one item to the owner; only selected error codes are kept.
 */
final class Audio620586StreamInfoCallback implements Callbacks.TrackCallback {
    final Audio620586 owner;
    final AudioItem item;

    Audio620586StreamInfoCallback(Audio620586 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Only error codes -3 and -1 store their message in lastHtml; all other codes are ignored.
        if ((code == -3) || (code == -1))
            this.owner.lastHtml = message;
    }

    @Override
    public final void onMediaInfo(MediaInfo mediaInfo) {
        this.owner.onTrackInfoLoaded(this.item, mediaInfo);
    }
}
