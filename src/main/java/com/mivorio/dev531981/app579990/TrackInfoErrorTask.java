package com.mivorio.dev531981.app579990;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Radio165096 radio;

	/**
	 * Create an instance.
	 * 
	 * @param radio
	 */
	TrackInfoErrorTask(Radio165096 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dismiss the progress dialog.
		radio.removeDialog(3);
		// Only the progress dialog is closed; any open track info dialog stays as it is.
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
