/*
 * Passes the results of a MetadataTask download for one AudioItem back to Radio165093. Downloaded
 * info goes to showTrackInfo for the item captured at construction. A BAD_STATUS_PAGE or
 * NOT_STATUS_PAGE error records the failing URL in lastBadStatusUrl, and other codes change
 * nothing.
 */
package com.mivorio.dev531981.app579990;

final class Radio165093DownloadListener
        implements MetadataTask.DownloadListener
{
    final AudioItem item;
    final Radio165093 radio;

    Radio165093DownloadListener(Radio165093 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo result)
    {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        switch (code)
        {
            // Only an unusable status page records the URL; all other error codes are ignored.
            case MetadataTask.BAD_STATUS_PAGE:
            case MetadataTask.NOT_STATUS_PAGE:
            {
                radio.lastBadStatusUrl = url;
                return;
            }
            default:
                return;
        }
    }
}
