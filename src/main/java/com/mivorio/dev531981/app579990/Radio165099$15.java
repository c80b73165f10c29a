package com.mivorio.dev531981.app579990;

final class Radio165099$15 implements MetadataTask.DownloadListener {
    final Radio165099 radio;
    final AudioItem item;

    Radio165099$15(Radio165099 radio, AudioItem item) {
        this.radio=radio;
        this.item=item;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML on the activity; any other code is ignored.
        if (code == -3 || code == -1)
            this.radio.lastBadHtml = html;
    }
}
