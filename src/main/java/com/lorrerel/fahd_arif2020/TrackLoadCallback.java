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
    public final void onError(final String pageHTML, final int httpStatusCode) {
        // Only codes -3 and -1 store the page HTML. Other codes leave the last stored page as it
        // was.
        if ((httpStatusCode == -3) || (httpStatusCode == -1)) outer.lastPageHtml = pageHTML;
    }
}
