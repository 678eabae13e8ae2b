package com.lorrerel.fahd_arif2020;

final class Audio620592$18
	implements Runnable {
	final Audio620592	owner;
    final AudioItem item;

	Audio620592$18(Audio620592 a, AudioItem item) {
		owner = a;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio620592.access$5300(owner);
		// Unlike the metadata callback, access$5500 runs here before the fields are set. Only
		// title and path get values.
		Audio620592.access$5500(owner);
		owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoPath = item.path;
		Audio620592.access$5100(owner);
		owner.infoReady = true;
		owner.showDialog(2);
	}
}
