package com.mivorio.dev531981.app579990;

/**
 * Listener for one item: loaded info goes to showTrackInfo for that item, and only codes -3 and -1
 * keep a response.
 */
final class Radio165098TrackInfoListener implements MetadataTask.DownloadListener {
	final Radio165098 radio;
	final AudioItem val$currentItem;

	Radio165098TrackInfoListener(Radio165098 radio165098, AudioItem audioItem) {
		radio = radio165098;
		val$currentItem = audioItem;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(val$currentItem, shoutcastInfo);
	}

	@Override
	public final void onResponse(String html, int statusCode) {
		// The HTML response is kept only for status codes -3 and -1. Other codes leave lastBadStatusUrl
		// unchanged.
		if (statusCode == -3 || statusCode == -1) {
			radio.lastBadStatusUrl = html;
		}

	}
}
