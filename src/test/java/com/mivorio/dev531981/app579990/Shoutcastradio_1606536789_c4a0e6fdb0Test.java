/*
 * Drives one station screen through StationTestBase: opening it from the home screen with its
 * bundled track list, playing, stopping and moving to the next track, and the track-info dialog
 * for a saved playlist made of a live stream and a file, both served from a local server. For the
 * stream row, the dialog shows the title joined with the song parsed from /7.html, plus the
 * stream's status. A failing status page leaves the title alone and is requested only once. For
 * the file row, the dialog shows the tags the shadow metadata retriever reports.
 */
package com.mivorio.dev531981.app579990;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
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

/** Shoutcastradio_1606536789_c4a0e6fdb0 as the app runs it: opened from the home screen, its list, controls and track info. */
@RunWith(RobolectricTestRunner.class)
public class Shoutcastradio_1606536789_c4a0e6fdb0Test extends StationTestBase<Shoutcastradio_1606536789_c4a0e6fdb0> {

    /**
     * The two titles in list order; the saved playlist reuses them, so row 0 and row 1 keep these
     * titles.
     */
    private static final String[] TITLES = {"SHOUTcast Radio Live", "SHOUTcast Radio Live (low bandwidth)"};

    /**
     * Set by serve(); the file test builds the track URL from it, so the URL matches the one saved
     * in the playlist.
     */
    private String base;

    public Shoutcastradio_1606536789_c4a0e6fdb0Test() {
        // The function hands StationTestBase the station's running trackInfoTask, so trackInfo can
        // wait for it before reading the dialog.
        super(Shoutcastradio_1606536789_c4a0e6fdb0.class, station -> station.trackInfoTask);
        // JUnit builds a new instance for each test method, so this clears the static current
        // playlist before every test and none is carried over from an earlier one.
        Shoutcastradio_1606536789_c4a0e6fdb0_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void listsTheTracksAndPlaysFromTheButton() throws Exception {
        open(host.app.getResources().getStringArray(R.array.Shoutcastradio_1606536789_c4a0e6fdb0_track_files));

        // Titles and descriptions alternate in shown order, one pair per row.
        assertEquals(List.of(TITLES[0], "The live stream at 128 kbit/s", TITLES[1], "The live stream at 48 kbit/s, for slow connections"),
                AppHost.shownTexts(list));
        // The station's folder reaches the expanded playlist (asset tracks and ringtones are found under it)
        assertEquals("Shoutcastradio_1606536789_c4a0e6fdb0/radio_playlist_14", Shoutcastradio_1606536789_c4a0e6fdb0_PlaylistManager.getCurrentPlaylist().folder);
        // Opening the station starts the first track without a tap on play.
        assertTrue(host.audio.get().isPlaying());
        assertEquals(TITLES[0], nowPlaying());

        click(R.id.stop);
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        // Next is pressed while stopped; play then starts the second track, not the first.
        click(R.id.next);
        click(R.id.play);
        assertTrue(host.audio.get().isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(TITLES[1], nowPlaying());
    }

    /** The saved playlist: a live stream and a file on a local server that answers /7.html with the given code. */
    private AtomicInteger serve(int code) throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Every request to /7.html increments asked, which lets the caching test count requests.
        base = serveStatus(code, asked);
        // Saved under the station's own folder name; the types mark row 0 as a stream and row 1 as
        // a file.
        openSaved("Shoutcastradio_1606536789_c4a0e6fdb0/radio_playlist_14", new String[] {base + "/live.mp3", base + "/track.mp3"}, TITLES,
                new String[] {"Live", "A file"}, "stream", "file");
        return asked;
    }

    @Test
    public void trackInfoShowsTheStreamStatus() throws Exception {
        serve(200);

        Dialog info = trackInfo(0);

        assertTrue(info.isShowing());
        // The song is the last comma field of the status page, "Artist - Song", placed after a
        // blank line.
        assertEquals(TITLES[0] + "\n\nArtist - Song", text(info, R.id.title_text));
        // Traced from the page "12,1,40,100,9,128,Artist - Song": field 2 (1) gives "online",
        // field 1 gives 12 listeners now, field 5 gives 9 unique, field 3 gives a peak of 40,
        // field 4 a limit of 100, and field 6 a bitrate of 128.
        assertEquals(ONLINE_STATUS,
                text(info, R.id.shoutcast_text));
        assertEquals("Live", text(info, R.id.description_text));
    }

    @Test
    public void aFailedStatusPageShowsTheTrackAloneAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = serve(404);

        // The second request for info on row 0 must reuse the failed result; asked stays at 1.
        assertShownAloneAndAskedOnce(0, TITLES[0], asked);
    }

    @Test
    public void trackInfoShowsTheTagsOfAFile() throws Exception {
        serve(200);
        // The shadow finds tags by the exact data source string, so this must match the saved
        // track URL character for character.
        String file = base + "/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_YEAR, "1999");

        Dialog info = trackInfo(1);

        assertTrue(info.isShowing());
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        // The text helper returns null for a hidden view, so the SHOUTcast status is not shown for
        // a file.
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals("A file", text(info, R.id.description_text));
    }
}
