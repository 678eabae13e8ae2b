/*
 * Shows Audio620589's info dialog for one item when no tags are available.
 */
package com.lorrerel.fahd_arif2020;

final class Audio620589TrackInfoRunnable
	implements Runnable
{

	Audio620589TrackInfoRunnable(Audio620589 activity, AudioItem item)
	{
		owner = activity;
		this.item = item;
	}

	/**
	 * Opens the info dialog without track metadata. Only the title and description come from the item,
	 * and the other fields are blank.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// prepareTrackInfoDialog runs before the fields are filled and before showingTrackInfo is
		// set, the reverse of the metadata callback's order.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio620589 owner;
	final AudioItem item;
}
