/*
 * Removes dialog 3 and shows a long unable_to_get_track_info toast; unlike the success paths,
 * resetTrackInfoDialog is not called.
 */
package com.mivorio.dev531981.app579990;

import android.widget.Toast;

final class Radio165098TrackInfoErrorRunnable implements Runnable {
    final Radio165098 radio;

    Radio165098TrackInfoErrorRunnable(Radio165098 radio165098) {
        radio = radio165098;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
