/*
 * Falls back to the item's own title and description: dialog 3 closes, artist, album, year and
 * Shoutcast are blanked, the scroll is reset to 0 and dialog 2 opens.
 */
package com.mivorio.dev531981.app579990;

final class Radio165085ShowTrackInfoRunnable implements Runnable {
    final Radio165085 activity;
    final AudioItem item;

    Radio165085ShowTrackInfoRunnable(Radio165085 radio165085, AudioItem audioItem)
    {
        activity = radio165085;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Both are cleared before dialog 2 opens, so the activity holds no pending lookup
        // afterwards.
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
