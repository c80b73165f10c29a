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
        // This is the fallback when track info is missing. It shows only the item's own title and
        // description.
        radio.removeDialog(3);
        Radio165093.dismissTrackInfoLoading(radio);
        Radio165093.refreshTrackInfoView(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio165093.updateTrackInfoFields(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
