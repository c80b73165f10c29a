/*
 * Turns a finished lookup into dialog 2: dialog 3 goes first, then the title and description come
 * from the item, artist, album and year from the TrackInfo, and the Shoutcast field is left blank.
 */
package com.mivorio.dev531981.app579990;

final class Radio165080TrackInfoCallback implements TrackInfoCallback {
	final Radio165080 outer;
	private final AudioItem item;
	
	Radio165080TrackInfoCallback(Radio165080 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.prepareTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null TrackInfo leaves these three blank rather than holding the last track's values.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.hideTrackInfoProgress();
		outer.showingTrackInfo = true;
		outer.notifyTrackInfoChanged();
		outer.showDialog(2);
	}
}
