/*
 * Passes a metadata download for one audio item back to the radio: a ShoutcastInfo result goes
 * with the item to showTrackInfo, and a failure shows nothing and at most updates
 * lastBadStatusUrl.
 */
package com.mivorio.dev531981.app579990;

final class Radio165094MetadataListener implements MetadataTask.DownloadListener {
    private final Radio165094 radio;
    private final AudioItem item;

    Radio165094MetadataListener(final Radio165094 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(final ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only an unusable status page keeps the URL in lastBadStatusUrl; other errors are dropped.
        if (code == MetadataTask.BAD_STATUS_PAGE || code == MetadataTask.NOT_STATUS_PAGE) {
            radio.lastBadStatusUrl = url;
        }
    }
}
