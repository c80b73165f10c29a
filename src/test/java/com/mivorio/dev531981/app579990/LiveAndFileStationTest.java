/*
 * Abstract tests inherited by station tests through StationTestBase, set up by activity class, a
 * function giving the activity's track info task, the titles, the playlist folder and the array
 * resource naming the track files. The first test opens the station on its bundled tracks and
 * checks the list, autoplay and the stop and play buttons. The others go through serve(), which
 * points a saved playlist at a local server with a /7.html status page, and then open the track
 * info dialog for a track.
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
import java.util.function.Function;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The tests of the stations whose list is a live stream in MP3 and one in AAC, and whose saved
 * playlist, in the given folder, holds a stream and a file: opened from the home screen, the list,
 * the play button and track info.
 */
abstract class LiveAndFileStationTest<T extends MivorioActivity> extends StationTestBase<T> {

    private final String[] titles;
    private final String folder;
    private final int trackFiles;
    /**
     * Set by serve() and read by the tags test to build the file's URL.
     */
    private String base;

    /**
     * The array resource id is resolved to the track file names when the first test runs.
     */
    LiveAndFileStationTest(Class<T> type, Function<T, TrackInfoTask<?, ?>> infoTask, String[] titles, String folder, int trackFiles) {
        super(type, infoTask);
        this.titles = titles;
        this.folder = folder;
        this.trackFiles = trackFiles;
    }

    @Test
    public void listsTheTracksAndPlaysFromTheButton() throws Exception {
        open(host.app.getResources().getStringArray(trackFiles));

        // The list puts the two titles first in each pair, followed by fixed descriptions of the
        // MP3 and AAC streams.
        assertEquals(List.of(titles[0], "The live stream in MP3", titles[1], "The live stream in AAC, for slow connections"),
                AppHost.shownTexts(list));
        assertTrue(host.audio.get().isPlaying());

        click(R.id.stop);
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // Stopping clears the now-playing text; play sets it back to the first title.
        assertEquals("", nowPlaying());

        click(R.id.play);
        assertTrue(host.audio.get().isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(titles[0], nowPlaying());
    }

    /** Saves the station's playlist with a stream and a file on a local server that answers /7.html with code. */
    private AtomicInteger serve(int code) throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // asked counts the requests for the status page; the 404 test expects exactly one.
        base = serveStatus(code, asked);
        openSaved(folder, new String[] {base + "/live.mp3", base + "/show.mp3"}, titles,
                new String[] {"MP3", "Show"}, "stream", "file");
        return asked;
    }

    @Test
    public void trackInfoShowsTheStreamStatus() throws Exception {
        serve(200);

        Dialog info = trackInfo(0);

        assertTrue(info.isShowing());
        // The song title from the status page follows the track title after a blank line.
        assertEquals(titles[0] + "\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals(ONLINE_STATUS,
                text(info, R.id.shoutcast_text));
        assertEquals("MP3", text(info, R.id.description_text));
    }

    @Test
    public void aFailedStatusPageIsNotAskedAgain() throws Exception {
        AtomicInteger asked = serve(404);

        // The first dialog makes the failed fetch; the second must reuse that result and not ask
        // the server again.
        close(trackInfo(0));
        Dialog info = trackInfo(0);

        assertTrue(info.isShowing());
        assertEquals(titles[0], text(info, R.id.title_text));
        // With the page failed, the stream status field stays empty.
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals(1, asked.get());
    }

    /** A file's tags reach the dialog. */
    @Test
    public void trackInfoShowsTheTagsOfAFile() throws Exception {
        serve(200);
        String url = base + "/show.mp3";
        // The shadow retriever returns these tags for this exact URL.
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "1999");

        Dialog info = trackInfo(1);

        assertEquals(titles[1], text(info, R.id.title_text));
        assertEquals(List.of("Artist", "Album", "1999", "Show"),
                List.of(text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text), text(info, R.id.description_text)));
        // A file gets its tags but no stream status.
        assertEquals(null, text(info, R.id.shoutcast_text));
    }
}
