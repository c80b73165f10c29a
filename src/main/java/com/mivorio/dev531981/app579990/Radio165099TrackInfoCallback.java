/*
 * Fills the station's trackInfo fields from the tags read for an item, clears trackInfoTask and
 * trackInfoItem, and opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev531981.app579990;

final class Radio165099TrackInfoCallback implements TrackInfoCallback {
    final Radio165099 radio;
    final AudioItem item;

    Radio165099TrackInfoCallback(Radio165099 radio, AudioItem item) {
        this.radio=radio;
        this.item=item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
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
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
    }
}
