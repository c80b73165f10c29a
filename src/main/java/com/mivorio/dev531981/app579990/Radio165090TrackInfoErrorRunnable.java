package com.mivorio.dev531981.app579990;

import android.widget.Toast;

/**
 * Failure path of the track-info lookup: closes dialog 3 and shows a long toast, leaving every
 * track-info field as it was.
 */
final class Radio165090TrackInfoErrorRunnable
    implements Runnable
{
    final Radio165090 radio;

    Radio165090TrackInfoErrorRunnable(Radio165090 paramRadio)
    {
        this.radio = paramRadio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        // Dialog 3 is removed first, so the message is not shown behind it.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
