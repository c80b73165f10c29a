package com.mivorio.dev531981.app579990;

/*
 * Shows the track info dialog using only the
 * title and description of the audio item.
 */
final class TrackInfoUpdater implements Runnable
{
	final Radio165083 activity;
	final AudioItem item;
	
	TrackInfoUpdater(Radio165083 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Display the TrackInfo dialog with the other details left empty
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);	
		activity.clearPendingTrackInfo();	
		activity.dismissTrackInfoProgress();
		
		// Details that need a lookup are cleared so no values from an earlier track stay on
		// screen.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = ""; 
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		// The flag is set before the dialog is created, the same order as after a lookup.
		activity.showDialog(2);
	}
}
