package com.lorrerel.fahd_arif2020;

final class Audio620589$17
	implements ResultCallback
{
	Audio620589$17(Audio620589 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onResult(TrackMetadata ti)
	{
		// Dialog 3 is removed before dialog 2 is shown with the collected fields.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		// When TrackMetadata is null the dialog still opens, with artist, album and year blank.
		if(ti != null)
		{
			this$0.trackInfoArtist = ti.artist;
			this$0.trackInfoAlbum = ti.album;
			this$0.trackInfoYear = ti.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoText();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}

	final Audio620589 this$0;
	final AudioItem val$item;
}
