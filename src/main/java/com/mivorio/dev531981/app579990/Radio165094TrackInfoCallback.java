/*
 * Fills the radio's track info fields when a track info lookup returns, then shows dialog 2 in
 * place of dialog 3. The title and description always come from the audio item. Artist, album and
 * year come from the lookup result and become empty strings when it is null, and the Shoutcast
 * field is always cleared.
 */
package com.mivorio.dev531981.app579990;

final class Radio165094TrackInfoCallback implements TrackInfoCallback {
    private final Radio165094 radio;
    private final AudioItem item;

    Radio165094TrackInfoCallback(final Radio165094 radio,
            final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.infoTask = null;

        radio.trackInfoTitle = item.title;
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
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingAudioItem = null;
        radio.showDialog(2);
    }
}
