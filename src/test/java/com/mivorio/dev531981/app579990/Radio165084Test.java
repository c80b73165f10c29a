/*
 * Drives Radio165084 through StationTestBase. Each test opens the station either from its bundled
 * track-file array or from a saved playlist that serve builds. It then checks the list rows, the
 * play, pause and stop buttons, and the track-info dialog. serve keeps the local server's address
 * in base, so a later test can register tags for the file URL. It returns the counter of status
 * requests, which a test checks for a failed status page.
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

/** Radio165084 as the app runs it: opened from the home screen, its list, controls and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio165084Test extends StationTestBase<Radio165084> {

    /**
     * Titles of the two bundled streams; index 0 is the track that starts playing as soon as the
     * station opens.
     */
    private static final String[] TITLES = {"Radio 165084 Live", "Radio 165084 Live (AAC)"};

    /**
     * Server address from the latest serve call; file URLs are this plus a path, and must match
     * exactly the key given to the metadata shadow.
     */
    private String base;

    public Radio165084Test() {
        // Hands the base the station class and a getter for the station's infoTask field.
        super(Radio165084.class, station -> station.infoTask);
        // The current playlist is static state on the manager, and JUnit builds a new test
        // instance for each test, so this reset runs before every test and keeps one test's
        // playlist out of the next.
        Radio165084_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void listsTheTracksAndPlaysTheFirst() throws Exception {
        // Opening from the resource array starts playback at once: title and description rows
        // alternate in the list, and the first track plays with pause shown instead of play.
        open(host.app.getResources().getStringArray(R.array.Radio165084_track_files));

        assertEquals(List.of(TITLES[0], "The live stream in MP3", TITLES[1], "The live stream in AAC, for slow connections"),
                AppHost.shownTexts(list));
        assertTrue(host.audio.get().isPlaying());
        assertEquals(TITLES[0], nowPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void stopAndPlayButtons() throws Exception {
        open(host.app.getResources().getStringArray(R.array.Radio165084_track_files));

        // Stop swaps pause for play; pressing play restarts from the first track, not a later one.
        click(R.id.stop);
        assertTrue(host.audio.get().isStopped());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        click(R.id.play);
        assertTrue(host.audio.get().isPlaying());
        assertTrue(shown(R.id.pause));
        assertEquals(TITLES[0], nowPlaying());
    }

    /**
     * The station's saved playlist: a live stream and an audio file on a local server, which
     * answers /7.html with the stream's status.
     */
    private AtomicInteger serve(int code) throws Exception {
        AtomicInteger asked = new AtomicInteger();
        base = serveStatus(code, asked);
        // Track 0 is a stream and track 1 a file, so their dialogs take different paths: the
        // stream's reads the status page and the file's reads tags.
        openSaved("Radio165084/radio_playlist_3", new String[] {base + "/live.mp3", base + "/song.mp3"}, new String[] {"Live", "Song"},
                new String[] {"MP3", "A song"}, "stream", "file");
        return asked;
    }

    @Test
    public void trackInfoShowsTheStreamStatus() throws Exception {
        serve(200);

        Dialog info = trackInfo(0);

        assertTrue(info.isShowing());
        // With a 200 status, the current song follows the track title after a blank line.
        assertEquals("Live\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals(ONLINE_STATUS,
                text(info, R.id.shoutcast_text));
        assertEquals("MP3", text(info, R.id.description_text));
    }

    @Test
    public void aFailedStatusPageShowsTheTrackAloneAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = serve(404);

        assertShownAloneAndAskedOnce(0, "Live", asked);
    }

    @Test
    public void trackInfoShowsTheTagsOfAFile() throws Exception {
        serve(200);
        String song = base + "/song.mp3";
        // Tags are looked up by the exact URL string, so they are registered before the dialog for
        // track 1 reads them.
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_YEAR, "1999");

        Dialog info = trackInfo(1);

        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("A song", text(info, R.id.description_text));
    }
}
