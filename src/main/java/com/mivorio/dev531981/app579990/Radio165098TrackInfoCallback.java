/*
 * Fills the station's trackInfo fields from the tags read for an item, then calls
 * updateTrackInfoDisplay, sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev531981.app579990;

final class Radio165098TrackInfoCallback implements TrackInfoCallback {
    final Radio165098 radio;
    final AudioItem val$currentItem;

    Radio165098TrackInfoCallback(Radio165098 radio165098, AudioItem audioItem) {
        radio = radio165098;
        val$currentItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfoDialog();
        radio.trackInfoTitle = val$currentItem.title;
        // A null result blanks artist, album and year; title and description always come from the
        // item.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = val$currentItem.description;
        radio.updateTrackInfoDisplay();
        radio.showingTrackInfo = true;
        // Here prepareTrackInfoDialog follows the field updates, whereas the no-details runnable
        // calls it before them.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
