package com.mivorio.dev531981.app579990;

// Receives the result of a metadata download

final class Radio165084TrackInfoListener implements MetadataTask.DownloadListener {
	final Radio165084 radio;
	final AudioItem item;
	Radio165084TrackInfoListener(Radio165084 radio, AudioItem item) {
		this.radio=radio;
		this.item=item;
	}
	@Override
	public final void onError(String url, int code) {
		// Only an unusable status page keeps the URL. Other codes are dropped.
		if (code==MetadataTask.BAD_STATUS_PAGE || code==MetadataTask.NOT_STATUS_PAGE) {
			radio.lastBadStatusUrl=url;
		}
	}
		            	
	@Override
	public final void onInfoDownloaded(ShoutcastInfo shoutcastInfo) {
		// Uses the item captured when the listener was made, not whichever track is current when
		// the download ends.
		radio.showTrackInfo(item, shoutcastInfo);
	}	
}
