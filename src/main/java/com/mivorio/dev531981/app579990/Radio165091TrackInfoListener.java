/*
 * Relays a stream's downloaded status to the station's showTrackInfo with the item captured at
 * construction, and keeps the URL reported for a status page that is bad or not a status page.
 */
package com.mivorio.dev531981.app579990;

final class Radio165091TrackInfoListener implements MetadataTask.DownloadListener {
	final Radio165091 owner;
	final AudioItem item;

	Radio165091TrackInfoListener(final Radio165091 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(final ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only an unusable status page keeps the URL; other errors are ignored.
		if (code == MetadataTask.BAD_STATUS_PAGE || code == MetadataTask.NOT_STATUS_PAGE) {
			owner.lastBadStatusUrl = url;
		}
	}
}
