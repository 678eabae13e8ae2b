package com.lorrerel.fahd_arif2020;

final class Audio620586$17 implements ResultCallback {
    final Audio620586 owner;
    final AudioItem item;

    Audio620586$17(Audio620586 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onResult(TrackMetadata paramTrackMetadata) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of null.
        if (paramTrackMetadata != null) {
            this.owner.trackInfoArtist = paramTrackMetadata.artist;
            this.owner.trackInfoAlbum = paramTrackMetadata.album;
            this.owner.trackInfoYear = paramTrackMetadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The text is rebuilt only after all fields are assigned, and showingTrackInfo is set
        // before dialog 2 is prepared.
        this.owner.updateTrackInfoText();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
