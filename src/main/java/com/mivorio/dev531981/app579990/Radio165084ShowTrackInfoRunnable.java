/*
 * Dialog 3 is closed and infoTask and pendingItem are cleared. The fields are filled from the item
 * alone, with artist, album, year and Shoutcast blank. The scroll is reset to 0 and dialog 2 is
 * opened.
 */
package com.mivorio.dev531981.app579990;

// Shows default information when the track info lookup fails

final class Radio165084ShowTrackInfoRunnable implements Runnable {
	final Radio165084 radio;
	final AudioItem item;
	Radio165084ShowTrackInfoRunnable(Radio165084 radio, AudioItem item) {
		this.radio=radio;
		this.item=item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask=null;
		radio.pendingItem=null;
		radio.trackInfoTitle=item.title;
		radio.trackInfoArtist="";
		radio.trackInfoAlbum="";
		radio.trackInfoYear="";
		radio.trackInfoShoutcast="";
		radio.trackInfoDescription=item.description;
		radio.trackInfoScrollY=0;
		radio.showingTrackInfo=true;
		radio.showDialog(2);            		
	}	
}
