/*
 * Receives the result of a MetadataTask download for one AudioItem. Loaded Shoutcast info is
 * passed to the owner's track info dialog, and a status of -3 or -1 stores the reported string in
 * the owner's lastBadStatusUrl.
 */
package com.mivorio.dev531981.app579990;

final class TrackInfoDownloadListener implements MetadataTask.DownloadListener {

	final Shoutcastradio_1606536789_c4a0e6fdb0 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Shoutcastradio_1606536789_c4a0e6fdb0 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfoDialog(item, shoutcastInfo);
	}

	@Override
	public final void onDownloadStatus(String html, int status) {
		if (status == -3 ||
			status == -1) {
			// Other status values leave the owner unchanged.
			owner.lastBadStatusUrl = html;
		}
	}
}
