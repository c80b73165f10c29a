/*
 * When run, removes dialog 3 and shows a long toast saying track info could not be fetched, using
 * the radio as the toast's Context.
 */
package com.mivorio.dev531981.app579990;

import android.widget.Toast;

final class Radio165093ErrorToastRunnable
        implements Runnable
{
    final Radio165093 radio;

    Radio165093ErrorToastRunnable(Radio165093 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
