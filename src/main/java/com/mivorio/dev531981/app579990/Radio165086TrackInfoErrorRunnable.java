package com.mivorio.dev531981.app579990;

import android.widget.Toast;

/**
 * Shows a {@link Toast} when the track info could not be fetched.
 */
final class Radio165086TrackInfoErrorRunnable implements Runnable
{
    final Radio165086 radio;
    
    Radio165086TrackInfoErrorRunnable(Radio165086 radio) {
      this.radio = radio;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run()
    {
      radio.removeDialog(3);
      // Closes dialog 3 first so it does not stay open behind the toast.
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
