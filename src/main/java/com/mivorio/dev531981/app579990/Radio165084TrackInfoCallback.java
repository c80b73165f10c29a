package com.mivorio.dev531981.app579990;

// Shows the track info dialog once the track info lookup has finished

final class Radio165084TrackInfoCallback implements TrackInfoCallback {
	final Radio165084 radio;
	final AudioItem item;
	Radio165084TrackInfoCallback(Radio165084 radio, AudioItem item) {
		this.radio=radio;
		this.item=item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The lookup is over: dialog 3 is removed before dialog 2 is shown, so only one is ever
		// visible.
		radio.removeDialog(3);
		// infoTask is cleared first. pendingItem is cleared only at the end, just before the
		// dialog is shown.
		radio.infoTask=null;
		radio.trackInfoTitle=item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist=trackInfo.artist;
			radio.trackInfoAlbum=trackInfo.album;
			radio.trackInfoYear=trackInfo.year;
		} else {
			// Empty strings keep the dialog fields non-null when the lookup returns no info.
			radio.trackInfoArtist="";
			radio.trackInfoAlbum="";
			radio.trackInfoYear="";
		}
		radio.trackInfoShoutcast="";
		radio.trackInfoDescription=item.description;
		// Scroll is reset so the new track's text is not opened partway down.
		radio.trackInfoScrollY=0;
		// Set before showDialog(2), so the dialog is built in track-info mode.
		radio.showingTrackInfo=true;
		radio.pendingItem=null;
		radio.showDialog(2);
	}
}
