package com.mivorio.dev531981.app579990;

/**
 * Receives the listener stats fetched for one track and shows them in the activity.
 */
final class Radio165085$15 implements MetadataTask.DownloadListener {
    final Radio165085 activity;
    final AudioItem item;

    Radio165085$15(Radio165085 radio165085, AudioItem audioItem)
    {
        activity = radio165085;
        item = audioItem;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo liistenerstats)
    {
        activity.showTrackInfo(item, liistenerstats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only failure codes -3 and -1 keep the returned text in lastBadHtml; every other code is
        // ignored.
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
            activity.lastBadHtml = s;
            return;
        }
    }
}
