package com.lorrerel.fahd_arif2020;

/**
 * Passes the load result for one item back to the activity.
 */
final class TrackLoadCallback implements Callbacks.TrackCallback {
    final Audio620585 outer;
    final AudioItem item;

    TrackLoadCallback(final Audio620585 audio, final AudioItem item) {
        super();
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onMediaInfo(final MediaInfo info) { this.outer.showTrackInfo(this.item, info); }
    @Override
    public final void onError(final String url, final int code) {
        // Only a bad page or an HTTP error status keep the URL in lastBadHtml; an I/O failure may
        // pass, so it is not kept.
        if ((code == StreamInfoTask.ERROR_HTTP_STATUS) || (code == StreamInfoTask.ERROR_BAD_PAGE)) outer.lastBadHtml = url;
    }
}
