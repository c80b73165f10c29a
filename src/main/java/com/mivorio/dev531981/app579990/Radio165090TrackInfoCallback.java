/*
 * Applies a lookup result to Radio165090: dialog 3 is removed and access$5200 runs. The title,
 * description and a blank Shoutcast field are set, with artist, album and year from the TrackInfo.
 * Then access$5000 and access$5400 run before dialog 2 opens.
 */
package com.mivorio.dev531981.app579990;

final class Radio165090TrackInfoCallback implements TrackInfoCallback
{
    final Radio165090 radio;
    final AudioItem item;

    Radio165090TrackInfoCallback(Radio165090 paramRadio, AudioItem paramAudioItem)
    {
        this.radio = paramRadio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        this.radio.removeDialog(3);
        Radio165090.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null TrackInfo blanks artist, album and year, as the show runnable does.
        if (paramTrackInfo != null)
        {
            this.radio.trackInfoArtist = paramTrackInfo.artist;
            this.radio.trackInfoAlbum = paramTrackInfo.album;
            this.radio.trackInfoYear = paramTrackInfo.year;
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio165090.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio165090.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
