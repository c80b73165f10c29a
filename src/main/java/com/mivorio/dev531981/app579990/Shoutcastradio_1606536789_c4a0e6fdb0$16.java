/*
 * Handles a loaded TrackInfo for one AudioItem. It closes dialog 3 and resets the owner's track
 * info state, then fills the fields from the item and, when present, from the track info. Finally
 * it refreshes the owner's views, marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev531981.app579990;

final class TrackInfoCallbackListener implements TrackInfoCallback {

	final Shoutcastradio_1606536789_c4a0e6fdb0 owner;
	final AudioItem item;

	TrackInfoCallbackListener(
			Shoutcastradio_1606536789_c4a0e6fdb0 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Shoutcastradio_1606536789_c4a0e6fdb0.clearTrackInfoState(owner);

		// If only got a title and no track info then just display the title
		owner.trackInfoTitle = item.title;

		if (trackInfo != null) {
			// Got title and track info
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// A null trackInfo leaves artist, album and year empty, so only the item's title and
			// description show.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Shoutcastradio_1606536789_c4a0e6fdb0.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Shoutcastradio_1606536789_c4a0e6fdb0.refreshTrackInfoDisplay(owner);
		owner.showDialog(2);
	}
}
