package com.mivorio.dev531981.app579990;

final class TrackInfoResultHandler implements TrackInfoCallback {

	final Radio165096 radio;
	final AudioItem item;

	/**
	 * Create an instance.
	 * 
	 * @param item
	 */
	TrackInfoResultHandler(Radio165096 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dismiss the progress dialog.
		radio.removeDialog(3);

		radio.trackInfoTask = null;

		// Save the track info.
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always cleared, so no earlier value is left showing.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		// Initiate real dialog.
		radio.showingTrackInfo = true;
		radio.gettingTrackItem = null;
		// Flag and item are set before showing dialog 2 so it opens in the track-info state.
		radio.showDialog(2);
	}
}
