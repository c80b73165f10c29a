package com.mivorio.dev531981.app579990;

import android.widget.Toast;

/*
 * Tells the user that the track info could not be retrieved
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Radio165083 activity;

	TrackInfoErrorRunnable(Radio165083 activity)
	{
		this.activity = activity;
	}

	/**
	 * Removes the pending dialog from the screen
	 * and makes a toast saying 'unable to get track info'
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// No info dialog is shown here, only the progress dialog is removed.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
