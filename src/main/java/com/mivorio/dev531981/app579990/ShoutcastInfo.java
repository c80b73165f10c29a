package com.mivorio.dev531981.app579990;

/*
 * The fields of a SHOUTcast server's status page (/7.html), as read by MetadataTask.
 */
final class ShoutcastInfo
{
	/**
	 * All zeros and "", so getSongTitle never returns null for it.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Non-zero when the server has a source and is on the air. */
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	/**
	 * Read through getSongTitle.
	 */
	private final String songTitle;

	ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one shared "no status" value; callers compare with it by identity.
	 */
	static ShoutcastInfo empty()
	{
		// Always the same instance, so == tells it apart from a real status that happens to be all
		// zeros.
		return EMPTY;
	}

	/**
	 * The title of the song on the air, "" when the server gives none.
	 */
	String getSongTitle()
	{
		return songTitle;
	}
}
