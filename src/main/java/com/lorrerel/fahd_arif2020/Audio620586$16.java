package com.lorrerel.fahd_arif2020;

/**
 * Forwards media info for one item to the owner; only selected error codes are kept.
 */
final class Audio620586$16 implements Callbacks.TrackCallback {
    final Audio620586 owner;
    final AudioItem item;

    Audio620586$16(Audio620586 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only error codes -3 and -1 store their message in lastHtml; all other codes are ignored.
        if ((paramInt == -3) || (paramInt == -1))
            this.owner.lastHtml = paramString;
    }

    @Override
    public final void onMediaInfo(MediaInfo paramMediaInfo) {
        this.owner.onTrackInfoLoaded(this.item, paramMediaInfo);
    }
}
