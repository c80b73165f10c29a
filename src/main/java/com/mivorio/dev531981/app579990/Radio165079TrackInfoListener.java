package com.mivorio.dev531981.app579990;

/**
 * The item is fixed when the listener is made, so the result goes with the track it was asked for.
 */
final class Radio165079TrackInfoListener implements MetadataTask.DownloadListener {
	final Radio165079 outer;
	private final AudioItem item;
	
	Radio165079TrackInfoListener(Radio165079 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onInfoDownloaded(ShoutcastInfo stats) {
		outer.showTrackInfo(item, stats);
	}
	@Override
	public final void onError(final String url, final int code) {
		// Only an unusable status page keeps the URL for later; other failures are ignored.
		if ((code == MetadataTask.BAD_STATUS_PAGE) || (code == MetadataTask.NOT_STATUS_PAGE)) {
			outer.lastBadStatusUrl = url;
		}
	}
}
