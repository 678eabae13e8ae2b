/*
 * Shows the track-info dialog for an AudioItem with only its title and description, after closing
 * dialog 3. Here the dialog is prepared before the fields are filled, and the text is updated just
 * before dialog 2 opens.
 */
package com.lorrerel.fahd_arif2020;

final class TrackInfoRunnable implements Runnable {
    final Audio620585 outer;
    final AudioItem item;

    TrackInfoRunnable(final Audio620585 audio, final AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        this.outer.updateTrackInfoText();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
