/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3. Unlike
 * MetadataCallback, it prepares the dialog before filling the fields.
 */
package com.lorrerel.fahd_arif2020;

final class ShowTrackInfoTask implements Runnable {
	final Audio620590 owner;
	final AudioItem item;

	ShowTrackInfoTask(Audio620590 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run(){
		owner.removeDialog(3);

		owner.resetTrackInfo();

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
}
