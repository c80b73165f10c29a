/*
 * Receives one MetadataTask download for the item it was built with and forwards a success,
 * together with that item, to activity.showTrackInfo.
 */
package com.mivorio.dev531981.app579990;

final class Radio165085TrackInfoListener implements MetadataTask.DownloadListener {
    final Radio165085 activity;
    final AudioItem item;

    Radio165085TrackInfoListener(Radio165085 radio165085, AudioItem audioItem)
    {
        activity = radio165085;
        item = audioItem;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo info)
    {
        // The item comes from construction, not from the result, so the stats are shown against
        // the track the request was made for.
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only an unusable status page keeps the URL in lastBadStatusUrl; every other code is ignored.
        if (code != MetadataTask.BAD_STATUS_PAGE && code != MetadataTask.NOT_STATUS_PAGE)
        {
            return;
        } else
        {
            activity.lastBadStatusUrl = url;
            return;
        }
    }
}
