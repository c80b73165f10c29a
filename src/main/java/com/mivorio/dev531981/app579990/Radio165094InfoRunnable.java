package com.mivorio.dev531981.app579990;

final class Radio165094InfoRunnable implements Runnable {
    private final Radio165094 radio;
    private final AudioItem item;

    Radio165094InfoRunnable(final Radio165094 radio,
            final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The views are refreshed before the fields are set here, and prepareTrackInfo runs
        // afterwards to fill them.
        Radio165094.resetTrackInfo(radio);
        Radio165094.refreshTrackInfoViews(radio);

        // Only title and description come from the item; all other fields are cleared.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio165094.prepareTrackInfo(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
