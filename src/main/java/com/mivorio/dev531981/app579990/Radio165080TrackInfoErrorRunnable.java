/*
 * Ends a failed lookup: dialog 3 is closed and a long toast with unable_to_get_track_info is shown
 * instead of dialog 2.
 */
package com.mivorio.dev531981.app579990;

import android.widget.Toast;

final class Radio165080TrackInfoErrorRunnable implements Runnable {
	final Radio165080 outer;
	
	Radio165080TrackInfoErrorRunnable(Radio165080 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
