package com.mivorio.dev531981.app579990;

final class Radio165098TrackInfoCallback implements TrackInfoCallback {
    final Radio165098 this$0;
    final AudioItem val$currentItem;

    Radio165098TrackInfoCallback(Radio165098 radio165098, AudioItem audioItem) {
        this$0 = radio165098;
        val$currentItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new track details.
        this$0.removeDialog(3);
        this$0.resetTrackInfoDialog();
        this$0.trackInfoTitle = val$currentItem.title;
        // A null trackInfo still opens the dialog, with empty artist, album and year. The title
        // and description always come from the current item.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        // Shoutcast text is always cleared here, since this callback carries no stream metadata.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$currentItem.description;
        this$0.updateTrackInfoDisplay();
        // The showing flag is set before the dialog is shown.
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
