/*
 * Opens dialog 2 for an item without downloaded details: dialog 3 is removed, trackInfoTask and
 * pendingTrackInfoItem are cleared, and only title and description come from the item.
 */
package com.mivorio.dev531981.app579990;

final class Radio165092ShowTrackInfoRunnable implements Runnable {
    final Radio165092 radio;
    final AudioItem item;

    Radio165092ShowTrackInfoRunnable(final Radio165092 radio,
            final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // Artist, album, year and stream fields are blanked so nothing from a previous item
        // remains.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
