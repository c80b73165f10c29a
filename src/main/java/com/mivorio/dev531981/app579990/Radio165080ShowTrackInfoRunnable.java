/*
 * Opens dialog 2 for an item with no fetched details: dialog 3 is removed first, the title and
 * description come from the item, and artist, album, year and Shoutcast are blanked.
 */
package com.mivorio.dev531981.app579990;

final class Radio165080ShowTrackInfoRunnable implements Runnable {
	final Radio165080 outer;
	final private AudioItem item;
	
	Radio165080ShowTrackInfoRunnable(Radio165080 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void run() {
					outer.removeDialog(3);
					outer.prepareTrackInfo();
					outer.notifyTrackInfoChanged();
					outer.trackInfoTitle = item.title;
					outer.trackInfoArtist = "";
					outer.trackInfoAlbum = "";
					outer.trackInfoYear = "";
					outer.trackInfoShoutcast = "";
					outer.trackInfoDescription = item.description;
					outer.hideTrackInfoProgress();
					outer.showingTrackInfo = true;
					outer.showDialog(2);
				}
			}
