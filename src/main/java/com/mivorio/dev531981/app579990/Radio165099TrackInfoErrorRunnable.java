/*
 * Removes dialog 3 and shows a long unable_to_get_track_info toast, leaving trackInfoTask,
 * trackInfoItem and the trackInfo fields untouched.
 */
package com.mivorio.dev531981.app579990;

import android.widget.Toast;

final class Radio165099TrackInfoErrorRunnable implements Runnable {
    final Radio165099 radio;

    Radio165099TrackInfoErrorRunnable(Radio165099 radio) {
        this.radio=radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
