/*
 * Shows track info built from the audio item alone: dialog 3 is removed, the info task and pending
 * item are cleared, title and description come from the item, the other fields are blanked, and
 * dialog 2 opens scrolled to the top.
 */
package com.mivorio.dev531981.app579990;

final class Radio165094InfoRunnable implements Runnable {
    private final Radio165094 radio;
    private final AudioItem item;

    Radio165094InfoRunnable(final Radio165094 radio,
            final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingAudioItem = null;

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
