/*
 * Fills Audio620589's track-info fields from one AudioItem and its tags, then shows them in dialog
 * 2. resetTrackInfo runs before any field is written.
 */
package com.lorrerel.fahd_arif2020;

final class Audio620589MetadataCallback
	implements ResultCallback
{
	Audio620589MetadataCallback(Audio620589 activity, AudioItem item)
	{
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata)
	{
		// Dialog 3 is removed before dialog 2 is shown with the collected fields.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// When TrackMetadata is null the dialog still opens, with artist, album and year blank.
		if(metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is blank and the description comes from the item, whatever the tags
		// hold.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

	final Audio620589 owner;
	final AudioItem item;
}
