package com.mivorio.dev531981.app579990;

/**
 * Fallback that opens the track info dialog with only the item's own title and description.
 */
final class Radio165085$17 implements Runnable {
    final Radio165085 activity;
    final AudioItem item;

    Radio165085$17(Radio165085 radio165085, AudioItem audioItem)
    {
        activity = radio165085;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Radio165085.clearTrackInfo(activity);
        // This UI update runs before the fields are filled, so it reflects the cleared state.
        Radio165085.updateTrackInfoUi(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio165085.refreshTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
