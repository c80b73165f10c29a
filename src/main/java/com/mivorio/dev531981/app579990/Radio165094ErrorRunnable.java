/*
 * Handles a failed track info lookup on the radio: dialog 3 is removed and a long toast says track
 * info could not be got.
 */
package com.mivorio.dev531981.app579990;

import android.widget.Toast;

final class Radio165094ErrorRunnable implements Runnable {
    private final Radio165094 radio;

    Radio165094ErrorRunnable(final Radio165094 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
