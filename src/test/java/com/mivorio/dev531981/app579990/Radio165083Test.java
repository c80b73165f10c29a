/*
 * Covers Radio165083 with the same StationTestBase helpers. It checks the list opened from
 * resources and the stop and play buttons, then a saved playlist with one live stream and one file
 * on a local status server. The stream's info dialog shows the status page result. The file's
 * dialog shows tags read through MediaMetadataRetriever, faked with Robolectric's shadow, and no
 * status.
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

/** Radio165083 as the app runs it: opened from the home screen, its list, controls and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio165083Test extends StationTestBase<Radio165083> {

    private static final String[] TITLES = {"Radio 165083 Live", "Radio 165083 Live (AAC)"};

    /**
     * Kept so the file test can register metadata under exactly the URL the playlist holds.
     */
    private String base;

    public Radio165083Test() {
        super(Radio165083.class, station -> station.trackInfoTask);
        // JUnit builds a new instance for each test, so clearing the static current playlist here
        // keeps one left by another test from being reused.
        Radio165083_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void listsTheTracksAndPlaysFromTheButton() throws Exception {
        open(host.app.getResources().getStringArray(R.array.Radio165083_track_files));

        assertEquals(List.of(TITLES[0], "The live stream in MP3", TITLES[1], "The live stream in AAC, for slow connections"),
                AppHost.shownTexts(list));
        assertTrue(host.audio.get().isPlaying());

        click(R.id.stop);
        assertTrue(shown(R.id.play));
        // After stop the now-playing text is empty, and play is shown again.
        assertEquals("", nowPlaying());

        click(R.id.play);
        assertTrue(host.audio.get().isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(TITLES[0], nowPlaying());
    }

    /** The saved playlist: a live stream and a file on a local server that answers /7.html with the status. */
    private AtomicInteger serve(int code) throws Exception {
        AtomicInteger asked = new AtomicInteger();
        base = serveStatus(code, asked);
        // The types "stream" then "file" make track 0 a live stream and track 1 a file.
        openSaved("Radio165083/radio_playlist_2", new String[] {base + "/live.mp3", base + "/track.mp3"}, TITLES,
                new String[] {"Live", "A file"}, "stream", "file");
        return asked;
    }

    @Test
    public void trackInfoShowsTheStreamStatus() throws Exception {
        serve(200);

        Dialog info = trackInfo(0);

        assertTrue(info.isShowing());
        assertEquals(TITLES[0] + "\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals(ONLINE_STATUS,
                text(info, R.id.shoutcast_text));
        assertEquals("Live", text(info, R.id.description_text));
    }

    @Test
    public void aFailedStatusPageShowsTheTrackAloneAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = serve(404);

        // With a 404, the stream's dialog shows just its title, and the status page is asked only
        // once.
        assertShownAloneAndAskedOnce(0, TITLES[0], asked);
    }

    @Test
    public void trackInfoShowsTheTagsOfAFile() throws Exception {
        serve(200);
        String file = base + "/track.mp3";
        // The shadow keys metadata by the data source string, so it must match the track's URL
        // exactly.
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_YEAR, "1999");

        Dialog info = trackInfo(1);

        assertTrue(info.isShowing());
        // For a file the title has no "Artist - Song" suffix and shoutcast_text gives null, so no
        // stream status is shown.
        assertEquals(TITLES[1], text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals("A file", text(info, R.id.description_text));
    }
}
