/*
 * Drives Radio165093 through StationTestBase. From its bundled files it plays and stops, and after
 * next and play it plays the second stream. The local openSaved overload fixes three titles and
 * descriptions, so each test chooses only URLs and types. One test points the two streams at
 * separate servers, answering 200 and 404, each with its own counter. It shows the first stream's
 * status and that the second's bad page is requested once across two dialogs. The other test
 * checks a file's tags.
 */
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

/** Radio165093 as the app runs it: opened from the home screen, its list, controls and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio165093Test extends StationTestBase<Radio165093> {

    private static final String[] TITLES = {"Radio 165093 Live", "Radio 165093 Live (64k)"};

    public Radio165093Test() {
        // This station's track-info task is its infoTask field.
        super(Radio165093.class, station -> station.infoTask);
        Radio165093_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void opensFromHomeListsItsTracksAndPlays() throws Exception {
        open(host.app.getResources().getStringArray(R.array.Radio165093_track_files));

        assertEquals(List.of(TITLES[0], "The live stream at 128 kbit/s", TITLES[1], "The live stream at 64 kbit/s, for slow connections"),
                AppHost.shownTexts(list));
        assertTrue(host.audio.get().isPlaying());
        assertEquals(TITLES[0], nowPlaying());

        click(R.id.stop);
        assertTrue(host.audio.get().isStopped());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        // While stopped, next selects the second stream; play then starts that one.
        click(R.id.next);
        click(R.id.play);
        assertTrue(host.audio.get().isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(TITLES[1], nowPlaying());
    }

    /** Saves the station's playlist with these tracks, so its manager LOADs it, and opens the station. */
    private void openSaved(String[] tracks, String[] types) throws Exception {
        openSaved("Radio165093/radio_playlist_9", tracks, new String[] {TITLES[0], TITLES[1], "Song"},
                new String[] {"High", "Low", "A file"}, types);
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndDoesNotAskABadPageAgain() throws Exception {
        AtomicInteger good = new AtomicInteger();
        AtomicInteger bad = new AtomicInteger();
        // Each serveStatus call starts its own server, so the two streams get different bases and
        // separate counters.
        openSaved(new String[] {serveStatus(200, good) + "/live.mp3", serveStatus(404, bad) + "/low.mp3"}, new String[] {"stream", "stream"});

        Dialog info = trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals(TITLES[0] + "\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals(ONLINE_STATUS,
                text(info, R.id.shoutcast_text));
        assertEquals("High", text(info, R.id.description_text));
        close(info);

        // Two openings of the 404 stream: both show the title alone, with no status line.
        for (int i = 0; i < 2; i++) {
            info = trackInfo(1);
            assertTrue(info.isShowing());
            assertEquals(TITLES[1], text(info, R.id.title_text));
            assertEquals(null, text(info, R.id.shoutcast_text));
            close(info);
        }
        // The bad server was asked once in total, not once per dialog.
        assertEquals(1, bad.get());
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        // Only the address is needed here; the request counter is not kept.
        String base = serveStatus(200, new AtomicInteger());
        String file = base + "/song.mp3";
        // Tags are keyed by the same string passed to openSaved below, so the station finds them
        // for track 2.
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_YEAR, "1999");
        openSaved(new String[] {base + "/live.mp3", base + "/low.mp3", file}, new String[] {"stream", "stream", "file"});

        Dialog info = trackInfo(2);

        assertTrue(info.isShowing());
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("A file", text(info, R.id.description_text));
    }
}
