package com.mivorio.dev531981.app579990;

import android.media.MediaMetadataRetriever;

/*
 * The tags of a track file, as read by AssetInfoTask and HtmlInfoTask. A field is null when
 * the file has no such tag.
 */
final class TrackInfo
{
	final String title;
	final String artist;
	final String album;
	final String year;

	TrackInfo(String title, String artist, String album, String year)
	{
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags of the retriever's data source, or returns null when it has none of them.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever)
	{
		// extractMetadata gives null for a tag the file does not have.
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// As soon as one tag is present a TrackInfo comes back, and its other fields may still be
		// null.
		if (title == null && artist == null && album == null && year == null)
		{
			return null;
		}
		return new TrackInfo(title, artist, album, year);
	}
}
