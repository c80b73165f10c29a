package com.mivorio.dev531981.app579990;

/*
 * Shows the track info dialog once the track details
 * for an audio item have been looked up.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback
{
	final Radio165083 activity;
	final AudioItem item;

	TrackInfoLoadCallback(Radio165083 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Fill in the title, artist, album, year and description
	 * and show the track info dialog. Missing details are left empty.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// The progress dialog is removed before the info dialog is shown so the two are not on
		// screen together.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		
		TrackInfo trackInfo = info;
		// The title and description always come from the item; only artist, album and year come
		// from the lookup.
		activity.trackInfoTitle = item.title;

		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			
			activity.trackInfoYear = trackInfo.year;
		} 
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = ""; 
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.trackInfoScrollY = 0;
		// The flag is set before showDialog so dialog creation sees track info as showing.
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
}
