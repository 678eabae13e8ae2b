/*
 * Fills the owner's track-info fields from a metadata result and shows dialog 2 after removing
 * dialog 3. Title and description come from the item; artist, album and year come from the
 * metadata.
 */
package com.lorrerel.fahd_arif2020;

final class MetadataCallback implements ResultCallback {
	final Audio620590 owner;
	final AudioItem item;

	MetadataCallback(Audio620590 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onResult(TrackMetadata metadata){
		owner.removeDialog(3);

		owner.resetTrackInfo();

		owner.trackInfoTitle = item.title;

		// A null result still shows the dialog, with those three fields left blank.
		if(metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoText();

		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
