/*
 * Opens Audio620588's info dialog for an item without any tags: the title and description come
 * from the item, and artist, album, year and shoutcast are blank.
 */
package com.lorrerel.fahd_arif2020;

final class Audio620588TrackInfoRunnable implements Runnable {
    final Audio620588 owner;
    final AudioItem item;

    Audio620588TrackInfoRunnable(Audio620588 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        // prepareTrackInfoDialog runs before the fields are filled and before showingTrackInfo is
        // set, the reverse of the metadata callback's order.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.updateTrackInfoText();
        // The flag is set before showDialog so the dialog sees it.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
