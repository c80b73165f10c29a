/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, using the
 * owner activity as the context.
 */
package com.mivorio.dev531981.app579990;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Shoutcastradio_1606536789_c4a0e6fdb0 owner;

	TrackInfoErrorRunnable(Shoutcastradio_1606536789_c4a0e6fdb0 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
