package com.mivorio.dev531981.app579990;

final class TrackInfoFallbackTask implements Runnable {

	final Radio165096 radio;
	final AudioItem item;

	TrackInfoFallbackTask(Radio165096 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Dismiss the progress dialog.
		radio.removeDialog(3);
		// Dismiss the track info dialog if it is already showing.
		radio.dismissTrackInfoDialogIfActive();
		radio.clearErrorMessage();
		radio.trackInfoTitle = item.title;
		// Fallback shows only the item's own title and description, with every looked-up field
		// blank.
		radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.onTrackInfoRetrieved();
		radio.showingTrackInfo = true;
		// Same final state as a successful lookup with no result, so the dialog code handles both
		// alike.
		radio.showDialog(2);
	}

}
