/*
 * Fills the activity's track info fields from the item and the received info, then removes dialog
 * 3 and shows dialog 2. Artist, album and year are blanked when no info arrived; the item always
 * supplies the title and description.
 */
package com.mivorio.dev531981.app579990;

/**
 * Shows the track info dialog with the received track info.
 */
final class Radio165086TrackInfoCallback implements TrackInfoCallback
{
    final Radio165086 radio;
    final AudioItem item;
    
    Radio165086TrackInfoCallback(Radio165086 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev531981.app579990.TrackInfoCallback#onTrackInfo(com.mivorio.dev531981.app579990.TrackInfo)
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      radio.removeDialog(3);
      radio.trackInfoTask = null;
      radio.trackInfoTitle = item.title;
      // A null trackInfo still shows the dialog, with the item's own title and description.
      if (trackInfo != null) {
        radio.trackInfoArtist = trackInfo.artist;
        radio.trackInfoAlbum = trackInfo.album;
        radio.trackInfoYear = trackInfo.year;
      }
      else {
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      // Clearing the pending item and task before showDialog means the dialog is built from the
      // fields set above.
      radio.trackInfoItem = null;
      radio.showDialog(2);
    }
  }
