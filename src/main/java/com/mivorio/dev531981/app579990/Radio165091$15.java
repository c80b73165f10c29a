package com.mivorio.dev531981.app579990;

final class Radio165091$15 implements MetadataTask.DownloadListener {
	final Radio165091 owner;
	final AudioItem item;

	Radio165091$15(final Radio165091 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(final ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int e) {
		// Only error codes -3 and -1 keep the returned HTML; other errors are ignored.
		if (e == -3 || e == -1) {
			owner.lastBadHtml = html;
		}
	}
}
