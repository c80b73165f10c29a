package com.mivorio.dev531981.app579990;

final class Radio165080$15 implements MetadataTask.DownloadListener {
	final Radio165079 outer;
	private final AudioItem item;
	
	Radio165080$15(Radio165079 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onInfoDownloaded(ShoutcastInfo stats) {
		outer.showTrackInfo(item, stats);
	}
	@Override
	public final void onError(final String html, final int responseCode) {
		// Only response codes -3 and -1 keep the returned HTML for later; other failures are
		// ignored.
		if ((responseCode == -3) || (responseCode == -1)) {
			outer.lastBadHtml = html;
		}
	}
}
