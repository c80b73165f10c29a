package com.mivorio.dev531981.app579990;

/*
 * Receives the result of a metadata download for an audio item
 * and hands it to the activity.
 */
final class MetadataDownloadListener implements MetadataTask.DownloadListener
{
	final Radio165083 activity;
	final AudioItem item;

	MetadataDownloadListener(Radio165083 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Pass the downloaded ShoutcastInfo to the activity
	 */
	@Override
	public final void onInfoDownloaded(ShoutcastInfo info)
	{
		activity.showTrackInfo(item, info);
	}

	/**
	 * Keep the stream's URL when its status page is unusable
	 */
	@Override
	public final void onError(String url, int code)
	{
		// Only an unusable status page keeps the URL, and each one replaces the last kept URL.
		if (code == MetadataTask.BAD_STATUS_PAGE || code == MetadataTask.NOT_STATUS_PAGE)
			activity.lastBadStatusUrl = url;
	}
}
