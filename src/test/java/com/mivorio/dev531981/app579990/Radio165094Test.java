package com.mivorio.dev531981.app579990;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Radio165094 as the app runs it: opened from the home screen, its list, the play button and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio165094Test extends StationTestBase<Radio165094> {

    private static final String[] TITLES = {"Radio 165094 Live", "Radio 165094 Live (AAC)"};

    private String base;

    public Radio165094Test() {
        super(Radio165094.class, station -> station.infoTask);
        Radio165094_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void listsTheTracksAndPlaysFromTheButton() throws Exception {
        open(host.app.getResources().getStringArray(R.array.Radio165094_track_files));

        assertEquals(List.of(TITLES[0], "The live stream in MP3", TITLES[1], "The live stream in AAC, for slow connections"),
                AppHost.shownTexts(list));
        assertTrue(host.audio.get().isPlaying());

        click(R.id.stop);
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("", nowPlaying());

        click(R.id.play);
        assertTrue(host.audio.get().isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(TITLES[0], nowPlaying());
    }

    /** Saves the station's playlist with a stream and a file on a local server that answers /7.html with code. */
    private AtomicInteger serve(int code) throws Exception {
        AtomicInteger asked = new AtomicInteger();
        base = serveStatus(code, asked);
        openSaved("Radio165094/radio_playlist_10", new String[] {base + "/live.mp3", base + "/show.mp3"}, TITLES,
                new String[] {"MP3", "Show"}, "stream", "file");
        return asked;
    }

    @Test
    public void trackInfoShowsTheStreamStatus() throws Exception {
        serve(200);

        Dialog info = trackInfo(0);

        assertTrue(info.isShowing());
        assertEquals(TITLES[0] + "\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals("The stream is online\nListeners now: 12 (9 unique)\nMost listeners at once: 40\nListener limit: 100\nBitrate: 128 kbit/s",
                text(info, R.id.shoutcast_text));
        assertEquals("MP3", text(info, R.id.description_text));
    }

    @Test
    public void aFailedStatusPageIsNotAskedAgain() throws Exception {
        AtomicInteger asked = serve(404);

        close(trackInfo(0));
        Dialog info = trackInfo(0);

        assertTrue(info.isShowing());
        assertEquals(TITLES[0], text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals(1, asked.get());
    }

    /** A file's tags reach the dialog (Radio165094's own listener once dropped them). */
    @Test
    public void trackInfoShowsTheTagsOfAFile() throws Exception {
        serve(200);
        String url = base + "/show.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "1999");

        Dialog info = trackInfo(1);

        assertEquals(TITLES[1], text(info, R.id.title_text));
        assertEquals(List.of("Artist", "Album", "1999", "Show"),
                List.of(text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text), text(info, R.id.description_text)));
        assertEquals(null, text(info, R.id.shoutcast_text));
    }
}
