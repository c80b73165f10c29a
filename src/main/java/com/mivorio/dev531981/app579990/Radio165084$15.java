package com.mivorio.dev531981.app579990;

// Receives the result of a metadata download

final class Radio165084$15 implements MetadataTask.DownloadListener {
	final Radio165084 radio;
	final AudioItem item;
	Radio165084$15(Radio165084 radio, AudioItem item) {
		this.radio=radio;
		this.item=item;
	}
	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML. Other codes are dropped.
		if (errorCode==-3 || errorCode==-1) {
			radio.lastBadHtml=html;
		}
	}
		            	
	@Override
	public final void onInfoDownloaded(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}	
}
