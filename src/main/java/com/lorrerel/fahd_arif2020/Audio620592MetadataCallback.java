/*
 * Fills Audio620592's info fields once tags for one AudioItem arrive, then shows them in dialog 2.
 */
package com.lorrerel.fahd_arif2020;

final class Audio620592MetadataCallback
	implements ResultCallback {
	final Audio620592	owner;

    final AudioItem item;

	Audio620592MetadataCallback(Audio620592 a, AudioItem item) {
		owner = a;
		this.item = item;
	}

	/**
	 * Fills the info fields from the metadata, or with empty strings when it is null. It marks
	 * them ready, then shows dialog 2 in place of dialog 3.
	 */
	@Override
	public final void onResult(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.infoTitle = item.title;
		if (metadata != null) {
			owner.infoArtist = metadata.artist;
			owner.infoAlbum = metadata.album;
			owner.infoYear = metadata.year;
		} else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
		// The shoutcast field is blank and the description comes from the item on both branches.
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
