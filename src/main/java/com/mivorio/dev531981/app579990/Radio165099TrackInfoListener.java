package com.mivorio.dev531981.app579990;

/**
 * Listener for one item: downloaded info goes to showTrackInfo, and only status-page errors change
 * lastBadStatusUrl.
 */
final class Radio165099TrackInfoListener implements MetadataTask.DownloadListener {
    final Radio165099 radio;
    final AudioItem item;

    Radio165099TrackInfoListener(Radio165099 radio, AudioItem item) {
        this.radio=radio;
        this.item=item;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only an unusable status page keeps the URL on the activity; any other code is ignored.
        if (code == MetadataTask.BAD_STATUS_PAGE || code == MetadataTask.NOT_STATUS_PAGE)
            this.radio.lastBadStatusUrl = url;
    }
}
