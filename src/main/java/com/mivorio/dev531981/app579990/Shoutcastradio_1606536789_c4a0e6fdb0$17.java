/*
 * Shows the track info dialog with only the item's title and description. It closes dialog 3,
 * clears and refreshes the owner's track info state, fills the fields, and then opens dialog 2.
 */
package com.mivorio.dev531981.app579990;

final class TrackInfoFallbackRunnable implements Runnable {

	final Shoutcastradio_1606536789_c4a0e6fdb0 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(
			Shoutcastradio_1606536789_c4a0e6fdb0 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Shoutcastradio_1606536789_c4a0e6fdb0.clearTrackInfoState(owner);
		// Unlike TrackInfoCallbackListener, this refreshes the display before the fields are
		// filled and before showingTrackInfo is set.
		Shoutcastradio_1606536789_c4a0e6fdb0.refreshTrackInfoDisplay(owner);
		// No title, shoutcast, or track info
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Shoutcastradio_1606536789_c4a0e6fdb0.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
