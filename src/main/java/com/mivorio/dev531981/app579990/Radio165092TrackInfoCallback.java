/*
 * Fills the station's trackInfo fields from the tags read for an item and from the item's own
 * title and description, clears the running task and pending item, then opens dialog 2.
 */
package com.mivorio.dev531981.app579990;

final class Radio165092TrackInfoCallback implements TrackInfoCallback {
    final Radio165092 radio;
    final AudioItem item;

    Radio165092TrackInfoCallback(final Radio165092 radio,
            final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year; a non-null one passes its fields on, each
        // of which may itself be null.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingTrackInfoItem = null;
        this.radio.showDialog(2);
    }
}
