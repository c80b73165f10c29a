package com.mivorio.dev531981.app579990;

/**
 *	hide waiting dialog, set dialog values and display with title, description and no song info
 */
final class Radio165091ShowTrackInfoRunnable implements Runnable {
	final Radio165091 owner;
	final AudioItem item;

	Radio165091ShowTrackInfoRunnable(final Radio165091 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The task and the pending item are cleared before the dialog opens, so the station no
		// longer holds this finished lookup.
		owner.trackInfoTask = null;
		owner.gettingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Reset to 0 so the dialog opens at its top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
