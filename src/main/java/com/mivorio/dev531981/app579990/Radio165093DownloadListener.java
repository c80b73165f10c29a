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
    public final void onError(String html, int code)
    {
        switch (code)
        {
            // Only codes -3 and -1 record the HTML; all other error codes are ignored.
            case -3:
            case -1:
            {
                radio.lastBadHtml = html;
                return;
            }
            default:
                return;
        }
    }
}
