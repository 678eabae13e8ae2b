/*
 * Fills Audio620588's track-info fields once tags for one AudioItem arrive, then swaps dialog 3
 * for dialog 2 showing them. The title and description always come from the item, and artist,
 * album and year come from the tags.
 */
package com.lorrerel.fahd_arif2020;

final class Audio620588MetadataCallback implements ResultCallback {
    final Audio620588 owner;
    final AudioItem item;

    Audio620588MetadataCallback(Audio620588 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onResult(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        // resetTrackInfo runs before any field is written, so the values set below are the ones
        // shown.
        this.owner.resetTrackInfo();
        this.owner.trackTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of null.
        if (metadata != null) {
            this.owner.trackArtist = metadata.artist;
            this.owner.trackAlbum = metadata.album;
            this.owner.trackYear = metadata.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        // The shoutcast field is blank on this path even when tags were found.
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        // The text is rebuilt only after all fields are assigned, and showingTrackInfo is set
        // before dialog 2 is prepared.
        this.owner.updateTrackInfoText();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
