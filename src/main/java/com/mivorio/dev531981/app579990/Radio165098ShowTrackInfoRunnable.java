/*
 * Opens dialog 2 for an item without downloaded details, calling resetTrackInfoDialog and
 * prepareTrackInfoDialog before the fields are set and filling only title and description from the
 * item.
 */
package com.mivorio.dev531981.app579990;

final class Radio165098ShowTrackInfoRunnable implements Runnable {
    final Radio165098 radio;
    final AudioItem val$currentItem;

    Radio165098ShowTrackInfoRunnable(Radio165098 radio165098, AudioItem audioItem) {
        radio = radio165098;
        val$currentItem = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfoDialog();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = val$currentItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = val$currentItem.description;
        // updateTrackInfoDisplay runs once every field is set, so it sees this item's values.
        radio.updateTrackInfoDisplay();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
