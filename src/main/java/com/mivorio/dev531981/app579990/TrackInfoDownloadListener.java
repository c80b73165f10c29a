package com.mivorio.dev531981.app579990;

final class TrackInfoDownloadListener implements MetadataTask.DownloadListener {

	final Radio165096 radio;
	final AudioItem item;

	/**
	 * Create an instance.
	 * 
	 * @param item
	 */
	TrackInfoDownloadListener(Radio165096 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo stats) {
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String html, int partialNum) {
		// Only partials numbered -3 or -1 are kept as the radio's last bad HTML; all others are
		// ignored.
		if (partialNum == -3 || partialNum == -1) {
			radio.lastBadHtml = html;
		}
	}

}
