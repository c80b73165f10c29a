/*
 * On a failed lookup only dialog 3 is removed and a long toast is shown; trackInfoTask and
 * trackInfoItem are left as they were.
 */
package com.mivorio.dev531981.app579990;

import android.widget.Toast;

final class Radio165085TrackInfoErrorRunnable implements Runnable {
    final Radio165085 activity;

    Radio165085TrackInfoErrorRunnable(Radio165085 radio165085)
    {
        activity = radio165085;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
