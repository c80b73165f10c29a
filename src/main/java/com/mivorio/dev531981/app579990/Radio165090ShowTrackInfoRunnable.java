/*
 * Shows dialog 2 from the item alone after closing dialog 3. Radio165090's access$5200 and
 * access$5400 are called before the fields are set, and access$5000 after them.
 */
package com.mivorio.dev531981.app579990;

final class Radio165090ShowTrackInfoRunnable
    implements Runnable
{
    final Radio165090 radio;
    final AudioItem item;

    Radio165090ShowTrackInfoRunnable(Radio165090 paramRadio, AudioItem paramAudioItem)
    {
        this.radio = paramRadio;
        this.item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        // Same result as a null TrackInfo in Radio165090TrackInfoCallback: only the item's title and description
        // are kept.
        this.radio.removeDialog(3);
        Radio165090.access$5200(this.radio);
        Radio165090.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio165090.access$5000(this.radio);
        // showingTrackInfo is set only after access$5000 has run, right before dialog 2 opens.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
