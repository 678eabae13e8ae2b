/*
 * Receives track metadata for an AudioItem and shows it in Audio620585's track-info dialog. It
 * closes dialog 3, clears the earlier info, fills the fields from the item and the metadata, then
 * opens dialog 2.
 */
package com.lorrerel.fahd_arif2020;

final class TrackInfoResultCallback implements ResultCallback {
    final Audio620585 outer;
    final AudioItem item;

    TrackInfoResultCallback(final Audio620585 audio, final AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata metadata) {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();

        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (metadata != null) {
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        // Fields must be set before updateTrackInfoText and before dialog 2 is shown.
        this.outer.updateTrackInfoText();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
