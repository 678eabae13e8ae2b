package com.lorrerel.fahd_arif2020;

final class Audio620589$18
	implements Runnable
{

	Audio620589$18(Audio620589 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	/**
	 * Opens the info dialog without TrackInfo. Only the title and description come from the item,
	 * and the other fields are blank.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoText();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio620589 this$0;
	final AudioItem val$item;
}
