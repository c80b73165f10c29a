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
    public final void onError(final String icyInfo, final int status) {
        // Only the statuses -3 and -1 keep the received text in lastBadHtml; other errors are
        // dropped.
        if (status == -3 || status == -1) {
            radio.lastBadHtml = icyInfo;
        }
    }
}
