package com.mivorio.dev531981.app579990;

/**
 * Shows the track info dialog with only the item's own details.
 */
final class Radio165086ShowTrackInfoRunnable implements Runnable
{
    final Radio165086 radio;
    final AudioItem item;
    
    Radio165086ShowTrackInfoRunnable(Radio165086 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run()
    {
      // Unlike the callback, this clears the pending item before filling the fields, and only the
      // title and description come from the item.
      radio.removeDialog(3);
      radio.trackInfoTask = null;
      radio.trackInfoItem = null;
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.showDialog(2);
    }
  }
