package com.mivorio.dev531981.app579990;

import android.widget.Toast;

// Shows an error message when unable to get track info

final class Radio165084TrackInfoErrorRunnable implements Runnable {
	/**
	 * Unlike the two paths that show the dialog, this one leaves infoTask and pendingItem as they
	 * are.
	 */
	final Radio165084 radio;
	Radio165084TrackInfoErrorRunnable(Radio165084 radio) {
		this.radio=radio;
	}
	@Override
	public final void run() {
		// Dialog 3 is removed before the error message is shown, so it does not stay on screen.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
