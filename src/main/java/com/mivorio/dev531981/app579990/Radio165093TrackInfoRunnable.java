/*
 * Shows track info for an item without any lookup result. Dialog 3 is closed, infoTask and
 * pendingItem are cleared, and artist, album, year and shoutcast text are blanked. Title and
 * description come from the item, and the scroll position is reset before dialog 2 is shown.
 */
package com.mivorio.dev531981.app579990;

final class Radio165093TrackInfoRunnable
        implements Runnable
{
    final AudioItem item;
    final Radio165093 radio;

    Radio165093TrackInfoRunnable(Radio165093 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;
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
