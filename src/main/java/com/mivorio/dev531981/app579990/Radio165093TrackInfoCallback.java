/*
 * Takes a track-info lookup result for one AudioItem and fills the Radio165093 fields that dialog
 * 2 shows. Title and description come from the item, and artist, album and year come from the
 * TrackInfo. It closes dialog 3, clears infoTask and pendingItem, resets the scroll position and
 * then shows dialog 2.
 */
package com.mivorio.dev531981.app579990;

final class Radio165093TrackInfoCallback
        implements TrackInfoCallback
{
    final Radio165093 radio;
    final AudioItem item;

    Radio165093TrackInfoCallback(Radio165093 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty rather than null, so the dialog still
        // opens with the item's title.
        if (ti != null)
        {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}
