/*
 * Handles the lookup result for one item: dialog 3 is removed, trackInfoTask and trackInfoItem are
 * cleared, the fields are filled, the scroll is reset to 0 and dialog 2 is shown.
 */
package com.mivorio.dev531981.app579990;

final class Radio165085TrackInfoCallback implements TrackInfoCallback {
    final Radio165085 activity;
    final AudioItem item;

    Radio165085TrackInfoCallback(Radio165085 radio165085, AudioItem audioItem)
    {
        activity = radio165085;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // With null, artist, album and year become empty strings, the same as in the show
        // runnable; the title and description come from the item either way.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
