package com.mivorio.dev531981.app579990;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The tests of the stations whose list is a live stream in MP3 and one in AAC, and whose saved
 * playlist, in the given folder, holds a stream, a file and an asset that is not in the app: opened
 * from the home screen, the list, the controls and track info.
 */
abstract class LiveFileAndAssetStationTest<T extends MivorioActivity> extends StationTestBase<T> {

    private final String[] titles;
    private final String folder;
    private final int trackFiles;

    LiveFileAndAssetStationTest(Class<T> type, Function<T, TrackInfoTask<?, ?>> infoTask, String[] titles, String folder, int trackFiles) {
        super(type, infoTask);
        this.titles = titles;
        this.folder = folder;
        this.trackFiles = trackFiles;
    }

    @Test
    public void listsTheTracksPlaysAndStops() throws Exception {
        open(host.app.getResources().getStringArray(trackFiles));

        assertEquals(Arrays.asList(titles[0], "The live stream in MP3", titles[1], "The live stream in AAC, for slow connections"),
                AppHost.shownTexts(list));
        assertTrue(host.audio.get().isPlaying());
        assertEquals(titles[0], nowPlaying());
        assertTrue(shown(R.id.pause));

        click(R.id.stop);
        assertTrue(host.audio.get().isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("", nowPlaying());

        click(R.id.play);
        assertTrue(host.audio.get().isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(titles[0], nowPlaying());
    }

    /**
     * The station's saved playlist: a live stream on a local server that answers /7.html with the
     * status, a file there with tags, and an asset that is not in the app.
     */
    private AtomicInteger serve(int code) throws Exception {
        AtomicInteger asked = new AtomicInteger();
        String base = serveStatus(code, asked);
        // Keyed to the same URL that the playlist gives the file.
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // A bare name of the asset type, and no such asset is in the app.
        openSaved(folder, new String[] {base + "/live.mp3", base + "/song.mp3", "missing.mp3"},
                new String[] {titles[0], "Song", "Jingle"}, new String[] {"MP3", "A song", "A jingle"}, "stream", "file", "asset");
        return asked;
    }

    @Test
    public void trackInfoShowsTheStreamStatusTheFileTagsAndAMissingAssetAlone() throws Exception {
        serve(200);

        Dialog info = trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals(titles[0] + "\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals(ONLINE_STATUS,
                text(info, R.id.shoutcast_text));
        close(info);

        info = trackInfo(1);
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("2001", text(info, R.id.year_text));
        // No album tag was set, so the field stays empty.
        assertEquals(null, text(info, R.id.album_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals("A song", text(info, R.id.description_text));
        close(info);

        // The missing asset still opens a dialog, showing only its own texts.
        info = trackInfo(2);
        assertTrue(info.isShowing());
        assertEquals("Jingle", text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.artist_text));
        assertEquals("A jingle", text(info, R.id.description_text));
    }

    @Test
    public void aFailedStatusPageShowsTheTrackAloneAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = serve(404);

        assertShownAloneAndAskedOnce(0, titles[0], asked);
    }
}
