/*
 * Drives Radio165090 through StationTestBase. Opened from its bundled files, it must report the
 * playlist as SAVED and play the first stream. After pause, next and play, it must be playing the
 * second stream with that row activated. A local one-argument serveStatus saves a two-stream
 * playlist on a server answering with the given code and returns its request counter. The
 * track-info tests use it to check the status line, and that a failed page is asked for only once.
 */
package com.mivorio.dev531981.app579990;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio165090 as the app runs it: opened from the home screen, its list, controls and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio165090Test extends StationTestBase<Radio165090> {

    private static final String[] TITLES = {"Radio 165090 Live", "Radio 165090 Live (low bandwidth)"};

    public Radio165090Test() {
        // Here the station's track-info task is its metadataTask field.
        super(Radio165090.class, station -> station.metadataTask);
        Radio165090_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void listsTheTracksPlaysAndPauses() throws Exception {
        open(host.app.getResources().getStringArray(R.array.Radio165090_track_files));
        AudioService audio = host.audio.get();

        assertEquals(List.of(TITLES[0], "The live stream at 128 kbit/s", TITLES[1], "The live stream at 48 kbit/s, for slow connections"),
                AppHost.shownTexts(list));
        // Loading from the bundled array leaves the manager's stored status at SAVED.
        assertEquals(PlaylistStatus.SAVED, Radio165090_PlaylistManager.readStatus(station));
        assertTrue(audio.isPlaying());
        assertEquals(TITLES[0], nowPlaying());
        assertTrue(shown(R.id.pause));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        // Next while paused only moves the selection; play then starts the second stream, and row
        // 1 becomes activated.
        click(R.id.next);
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertTrue(shown(R.id.pause));
        assertEquals(TITLES[1], nowPlaying());
        assertTrue(list.getChildAt(1).isActivated());
    }

    /** The station's saved playlist holds streams on a local server that answers /7.html with the given code. */
    private AtomicInteger serveStatus(int code) throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // The two-argument serveStatus starts the server; this one-argument overload wraps it and
        // adds the saved playlist.
        String base = serveStatus(code, asked);
        // TITLES doubles as the saved titles, so the dialog's expected text matches the list.
        openSaved("Radio165090/radio_playlist_6", new String[] {base + "/live.mp3", base + "/low.mp3"}, TITLES,
                new String[] {"High", "Low"}, "stream", "stream");
        return asked;
    }

    @Test
    public void trackInfoShowsTheStreamStatus() throws Exception {
        serveStatus(200);

        Dialog info = trackInfo(1);

        assertTrue(info.isShowing());
        assertEquals(TITLES[1] + "\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals(ONLINE_STATUS,
                text(info, R.id.shoutcast_text));
        assertEquals("Low", text(info, R.id.description_text));
    }

    @Test
    public void aFailedStatusPageShowsTheTrackAloneAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = serveStatus(404);

        assertShownAloneAndAskedOnce(0, TITLES[0], asked);
    }
}
