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
	public final void onError(String url, int code) {
		// Only an unusable status page keeps the URL as the radio's last bad one; all others are
		// ignored.
		if (code == MetadataTask.BAD_STATUS_PAGE || code == MetadataTask.NOT_STATUS_PAGE) {
			radio.lastBadStatusUrl = url;
		}
	}

}
