package com.mivorio.dev531981.app579990;

/**
 * Download listener that shows track info once listener stats arrive and keeps the failing HTML
 * for error codes -1 and -3.
 */
final class Radio165092$15 implements MetadataTask.DownloadListener {
    final Radio165092 radio;
    final AudioItem item;

    Radio165092$15(final Radio165092 radio,
            final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(final ShoutcastInfo stats) {
        this.radio.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            // Other error codes leave the previously kept HTML untouched.
            this.radio.lastBadHtml = html;
        }
    }
}
