/*
 * Removes dialog 3, then shows a long unable_to_get_track_info toast; trackInfoTask,
 * pendingTrackInfoItem and the trackInfo fields are left as they are.
 */
package com.mivorio.dev531981.app579990;

import android.widget.Toast;

final class Radio165092TrackInfoErrorRunnable implements Runnable {
    final Radio165092 radio;

    Radio165092TrackInfoErrorRunnable(final Radio165092 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
