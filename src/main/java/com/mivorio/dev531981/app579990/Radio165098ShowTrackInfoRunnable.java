package com.mivorio.dev531981.app579990;

final class Radio165098ShowTrackInfoRunnable implements Runnable {
    final Radio165098 this$0;
    final AudioItem val$currentItem;

    Radio165098ShowTrackInfoRunnable(Radio165098 radio165098, AudioItem audioItem) {
        this$0 = radio165098;
        val$currentItem = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfoDialog();
        // The dialog is prepared before the fields are filled here, the reverse of the
        // TrackInfoCallback path.
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$currentItem.title;
        // This path shows the item's own title and description with every lookup field empty.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$currentItem.description;
        this$0.updateTrackInfoDisplay();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
