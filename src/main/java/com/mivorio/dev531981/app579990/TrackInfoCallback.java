package com.mivorio.dev531981.app579990;

/*
 * Receives, on the UI thread, the tags that AssetInfoTask or HtmlInfoTask read: null when the
 * file could not be read or has no tags.
 */
interface TrackInfoCallback
{
	/**
	 * Implementations must accept a null info and still show what they can.
	 */
	void onTrackInfo(TrackInfo info);
}
