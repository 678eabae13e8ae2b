/*
 * Opens Audio620592's info dialog for an item without any tags.
 */
package com.lorrerel.fahd_arif2020;

final class Audio620592TrackInfoRunnable
	implements Runnable {
	final Audio620592	owner;
    final AudioItem item;

	Audio620592TrackInfoRunnable(Audio620592 a, AudioItem item) {
		owner = a;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Unlike the metadata callback, prepareTrackInfoDialog runs here before the fields are set. Only
		// title and description get values.
		owner.prepareTrackInfoDialog();
		owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfoText();
		// showingTrackInfo is set after the text is rebuilt and before dialog 2 is shown.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
