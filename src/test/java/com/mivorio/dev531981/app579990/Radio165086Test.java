/*
 * Drives Radio165086 through StationTestBase, first from its bundled track files and then from a
 * saved four-track playlist. That playlist holds two streams and a file on a local status server,
 * plus an asset that does not exist. The tests cover the list text, stop and play with the
 * now-playing label, and the status line in the track-info dialog. They also check that a failed
 * status page is requested only once and that a file's tags are shown. serve keeps the server
 * address in base, so the file's URL can be keyed in the metadata shadow before its dialog opens.
 */
package com.mivorio.dev531981.app579990;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Radio165086 as the app runs it: opened from the home screen, its list, controls and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio165086Test extends StationTestBase<Radio165086> {

    /**
     * Titles of the two bundled streams, reused as the first two titles of the saved playlist.
     */
    private static final String[] TITLES = {"Radio 165086 Live", "Radio 165086 Live (Ogg)"};

    private String base;

    public Radio165086Test() {
        // For this station the track-info task is reached through its trackInfoTask field.
        super(Radio165086.class, station -> station.trackInfoTask);
        // Clears the manager's static playlist so each test starts without one left from the
        // previous test.
        Radio165086_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void listsTheTracksAndPlaysFromTheButtons() throws Exception {
        open(host.app.getResources().getStringArray(R.array.Radio165086_track_files));

        assertEquals(List.of(TITLES[0], "The live stream in MP3", TITLES[1], "The live stream in Ogg Vorbis"),
                AppHost.shownTexts(list));
        assertTrue(host.audio.get().isPlaying());
        assertEquals(TITLES[0], nowPlaying());

        click(R.id.stop);
        assertTrue(host.audio.get().isStopped());
        assertTrue(shown(R.id.play));
        // After stop, the now-playing label is empty rather than still showing the last title.
        assertEquals("", nowPlaying());

        click(R.id.play);
        assertTrue(host.audio.get().isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(TITLES[0], nowPlaying());
    }

    /**
     * The station's saved playlist: two live streams on a local server that answers /7.html with
     * the given code, a remote file and an asset that is not there.
     */
    private AtomicInteger serve(int code) throws Exception {
        AtomicInteger asked = new AtomicInteger();
        base = serveStatus(code, asked);
        // Types go in track order: index 0 and 1 are streams, 2 the remote file and 3 the asset
        // named missing.mp3.
        openSaved("Radio165086/radio_playlist_5", new String[] {base + "/live.mp3", base + "/live.ogg", base + "/show.mp3", "missing.mp3"},
                new String[] {TITLES[0], TITLES[1], "Show", "Jingle"}, new String[] {"MP3", "Ogg", "Last show", "Bundled"},
                "stream", "stream", "file", "asset");
        return asked;
    }

    @Test
    public void trackInfoShowsTheStreamStatus() throws Exception {
        serve(200);

        // Track 1 is chosen so that the second stream, not just the first, must find its own
        // status.
        Dialog info = trackInfo(1);

        assertTrue(info.isShowing());
        assertEquals(TITLES[1] + "\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals(ONLINE_STATUS,
                text(info, R.id.shoutcast_text));
        assertEquals("Ogg", text(info, R.id.description_text));
    }

    @Test
    public void aFailedStatusPageShowsTheTrackAloneAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = serve(404);

        // On a 404 the title stands alone and the status line has no text.
        Dialog info = trackInfo(0);
        assertEquals(TITLES[0], text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        close(info);

        // Reopening shows the same text, and the counter staying at 1 shows the failed page was
        // not fetched a second time.
        info = trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals(TITLES[0], text(info, R.id.title_text));
        assertEquals(1, asked.get());
    }

    @Test
    public void trackInfoShowsAFilesTagsAndForAMissingAssetTheTrackAlone() throws Exception {
        serve(200);
        String show = base + "/show.mp3";
        ShadowMediaMetadataRetriever.addMetadata(show, METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(show, METADATA_KEY_ALBUM, "Shows");
        ShadowMediaMetadataRetriever.addMetadata(show, METADATA_KEY_YEAR, "2020");

        Dialog info = trackInfo(2);
        // Artist, album and year come from the shadow's tags; title and description come from the
        // saved playlist.
        assertEquals(List.of("Show", "Host", "Shows", "2020", "Last show"),
                List.of(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                        text(info, R.id.year_text), text(info, R.id.description_text)));
        // A file track leaves the station's trackInfoItem null.
        assertNull(station.trackInfoItem);
        close(info);

        // The missing asset still opens a dialog with its title and description but no artist
        // line.
        info = trackInfo(3);
        assertTrue(info.isShowing());
        assertEquals("Jingle", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals("Bundled", text(info, R.id.description_text));
    }
}
