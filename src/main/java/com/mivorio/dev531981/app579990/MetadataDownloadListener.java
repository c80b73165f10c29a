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
	 * Keep the received text when the result code is -3 or -1
	 */
	@Override
	public final void onError(String s, int streamId)
	{
		// Only codes -3 and -1 keep the text, and each one replaces the last kept text.
		if (streamId == -3 || streamId == -1)
			activity.lastBadHtml = s;
	}
}
