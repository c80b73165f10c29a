/*
 * Drives Radio165092 through StationTestBase. From its bundled files it lists two streams and
 * plays the first, and stop and play toggle the buttons and the now-playing label. serve saves a
 * playlist of two streams and a file on a local status server, and registers the file's tags
 * first. The tests check that a stream's dialog shows the status and no tags, and that a file's
 * dialog shows tags and no status. A further test checks that a failed status page is fetched only
 * once.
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

/** Radio165092 as the app runs it: opened from the home screen, its list, controls and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio165092Test extends StationTestBase<Radio165092> {

    /**
     * The third title belongs only to the file in the saved playlist; the bundled list shows just
     * the first two.
     */
    private static final String[] TITLES = {"Radio 165092 Live", "Radio 165092 Live (AAC)", "Radio 165092 Show"};

    public Radio165092Test() {
        super(Radio165092.class, station -> station.trackInfoTask);
        Radio165092_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void listsTheTracksAndPlaysFromTheButton() throws Exception {
        open(host.app.getResources().getStringArray(R.array.Radio165092_track_files));

        assertEquals(List.of(TITLES[0], "The live stream in MP3", TITLES[1], "The live stream in AAC, for slow connections"),
                AppHost.shownTexts(list));
        assertTrue(host.audio.get().isPlaying());
        assertEquals(TITLES[0], nowPlaying());

        click(R.id.stop);
        assertTrue(host.audio.get().isStopped());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("", nowPlaying());

        click(R.id.play);
        assertTrue(host.audio.get().isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(TITLES[0], nowPlaying());
    }

    /**
     * The station's saved playlist holds two streams and a file on a local server that answers
     * /7.html with the status (or the given error); the file's tags are the retriever's.
     */
    private AtomicInteger serve(int code) throws Exception {
        AtomicInteger asked = new AtomicInteger();
        String base = serveStatus(code, asked);
        // Index 2 is the file; its URL string is the key under which the shadow returns tags.
        String[] tracks = {base + "/live.mp3", base + "/live.aac", base + "/show.mp3"};
        // Registered before openSaved, so the tags are present whenever the station reads them.
        ShadowMediaMetadataRetriever.addMetadata(tracks[2], METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(tracks[2], METADATA_KEY_ALBUM, "Shows");
        ShadowMediaMetadataRetriever.addMetadata(tracks[2], METADATA_KEY_YEAR, "2020");
        openSaved("Radio165092/radio_playlist_8", tracks, TITLES, new String[] {"MP3", "AAC", "Weekly"}, "stream", "stream", "file");
        return asked;
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheFileTags() throws Exception {
        serve(200);

        Dialog info = trackInfo(1);
        assertTrue(info.isShowing());
        // A stream's dialog has the song appended to the title, a status line and empty tag
        // fields.
        assertEquals(TITLES[1] + "\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals(ONLINE_STATUS,
                text(info, R.id.shoutcast_text));
        assertEquals(null, text(info, R.id.artist_text));
        assertEquals("AAC", text(info, R.id.description_text));
        // Each dialog is closed before the next trackInfo, so every check applies to a single
        // dialog.
        close(info);

        info = trackInfo(2);
        assertTrue(info.isShowing());
        assertEquals(TITLES[2], text(info, R.id.title_text));
        assertEquals("Host", text(info, R.id.artist_text));
        assertEquals("Shows", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        // A file's dialog has tags filled in and no status line.
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals("Weekly", text(info, R.id.description_text));
    }

    @Test
    public void aFailedStatusPageShowsTheTrackAloneAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = serve(404);

        Dialog info = trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals(TITLES[0], text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        close(info);

        // A second open of the same track; the counter at 1 shows no second status request was
        // made after the 404.
        info = trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals(TITLES[0], text(info, R.id.title_text));
        assertEquals(1, asked.get());
    }
}
