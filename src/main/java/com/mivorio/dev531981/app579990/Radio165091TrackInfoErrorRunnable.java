package com.mivorio.dev531981.app579990;

import android.widget.Toast;

/**
 *	just hide waiting dialog and show "unable to get track info" toast
 */
final class Radio165091TrackInfoErrorRunnable implements Runnable {
	final Radio165091 owner;

	Radio165091TrackInfoErrorRunnable(final Radio165091 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Only the waiting dialog goes; trackInfoTask and gettingTrackInfoItem keep their values
		// on this path.
		owner.removeDialog(3);
		// The waiting dialog is removed first so the toast is not shown while it is still up.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
