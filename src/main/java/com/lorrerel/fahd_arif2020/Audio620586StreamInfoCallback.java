/*
 * Receives stream-info results for one AudioItem on behalf of Audio620586.
 */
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
    public final void onError(String url, int code) {
        // Only a bad page or an HTTP error status keep the URL in lastBadHtml; an I/O failure may
        // pass, so it is not kept.
        if ((code == StreamInfoTask.ERROR_HTTP_STATUS) || (code == StreamInfoTask.ERROR_BAD_PAGE))
            this.owner.lastBadHtml = url;
    }

    @Override
    public final void onMediaInfo(MediaInfo mediaInfo) {
        // This owner takes media info through onTrackInfoLoaded, together with the item the
        // request was made for.
        this.owner.onTrackInfoLoaded(this.item, mediaInfo);
    }
}
