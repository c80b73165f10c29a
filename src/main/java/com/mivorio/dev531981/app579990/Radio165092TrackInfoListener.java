package com.mivorio.dev531981.app579990;

/**
 * Download listener that shows track info once listener stats arrive and keeps the stream's URL
 * when its status page is unusable.
 */
final class Radio165092TrackInfoListener implements MetadataTask.DownloadListener {
    final Radio165092 radio;
    final AudioItem item;

    Radio165092TrackInfoListener(final Radio165092 radio,
            final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(final ShoutcastInfo stats) {
        // The item is the one this listener was built with. The field is final, so a later change
        // on the station does not redirect the result.
        this.radio.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onError(final String url, final int code) {
        if (code == MetadataTask.BAD_STATUS_PAGE || code == MetadataTask.NOT_STATUS_PAGE) {
            // Other error codes leave the previously kept URL untouched.
            this.radio.lastBadStatusUrl = url;
        }
    }
}
