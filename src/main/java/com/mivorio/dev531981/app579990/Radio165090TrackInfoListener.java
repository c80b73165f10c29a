/*
 * Hands a stream's downloaded status info to the station with the item captured at construction,
 * and records the text that comes with certain failing statuses on the station.
 */
package com.mivorio.dev531981.app579990;

final class Radio165090TrackInfoListener implements MetadataTask.DownloadListener
{
    final Radio165090 radio;
    final AudioItem item;

    Radio165090TrackInfoListener(Radio165090 paramRadio, AudioItem paramAudioItem)
    {
        this.radio = paramRadio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo paramShoutcastInfo)
    {
        // The item given at construction is passed, not whatever the station holds now.
        Radio165090.access$3100(this.radio, this.item, paramShoutcastInfo);
    }

    @Override
    public final void onDownloadStatus(String paramString, int paramInt)
    {
        // Only statuses -3 and -1 keep the returned text in lastBadStatusUrl; other statuses are
        // ignored.
        if ((paramInt == -3) || (paramInt == -1))
            this.radio.lastBadStatusUrl = paramString;
    }
}
