/*
 * Opens dialog 2 for an item without downloaded details: dialog 3 goes, trackInfoTask and
 * trackInfoItem are cleared, and only title and description come from the item.
 */
package com.mivorio.dev531981.app579990;

final class Radio165099ShowTrackInfoRunnable implements Runnable {
    final Radio165099 radio;
    final AudioItem item;

    Radio165099ShowTrackInfoRunnable(Radio165099 radio, AudioItem item) {
        this.radio=radio;
        this.item=item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // The other fields are blanked so a previous item's values don't linger, and the scroll
        // starts at the top.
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
