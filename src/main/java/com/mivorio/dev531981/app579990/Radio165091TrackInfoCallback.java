/*
 * Turns the tags read for an item into the station's trackInfo fields, clears trackInfoTask and
 * gettingTrackInfoItem, and opens dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev531981.app579990;

/**
 *	hide waiting dialog, fill dialog values from the retrieved track info and display it
 */
final class Radio165091TrackInfoCallback implements TrackInfoCallback {
	final Radio165091 owner;
	final AudioItem item;

	Radio165091TrackInfoCallback(final Radio165091 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result, from an unreadable or untagged file, gives blank artist, album and year
		// instead; the title always comes from the item.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.gettingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
