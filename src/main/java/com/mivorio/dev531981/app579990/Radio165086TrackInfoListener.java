package com.mivorio.dev531981.app579990;

/**
 * Shows the track info of an item once the listener stats are received.
 */
final class Radio165086TrackInfoListener implements MetadataTask.DownloadListener
{
    final Radio165086 radio;
    final AudioItem item;
    
    Radio165086TrackInfoListener(Radio165086 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev531981.app579990.MetadataTask.DownloadListener#onInfoDownloaded(com.mivorio.dev531981.app579990.ShoutcastInfo)
     */
    @Override
    public final void onInfoDownloaded(ShoutcastInfo stats)
    {
      radio.showTrackInfo(item, stats);
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev531981.app579990.MetadataTask.DownloadListener#onError(java.lang.String, int)
     */
    @Override
    public final void onError(String url, int code)
    {
      // Only an unusable status page keeps the URL in lastBadStatusUrl; other error codes are dropped.
      if (code == MetadataTask.BAD_STATUS_PAGE
            || code == MetadataTask.NOT_STATUS_PAGE) {
        // Keep the URL for these error codes
        radio.lastBadStatusUrl = url;
      }
    }
  }
