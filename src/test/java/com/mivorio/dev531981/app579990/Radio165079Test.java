/*
 * Runs the Radio165079 station through the StationTestBase helpers (open, click, shown,
 * nowPlaying, trackInfo) and the host's AudioService and settle. Most tests open the station with
 * the two track files from resources, then check playback state, row highlighting and the play and
 * pause buttons after each action. The track-info tests instead open a saved playlist pointing at
 * a local server, and the answer from its status page decides what the info dialog shows.
 */
package com.mivorio.dev531981.app579990;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio165079 as the app runs it: opened from the home screen, its list, controls, menus and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio165079Test extends StationTestBase<Radio165079> {

    private static final String[] TITLES = {"Radio 165079 Live", "Radio 165079 Live (AAC)"};

    public Radio165079Test() {
        // The lambda lets the base reach the station's trackInfoTask field.
        super(Radio165079.class, station -> station.trackInfoTask);
    }

    private void open() throws Exception {
        open(host.app.getResources().getStringArray(R.array.Radio165079_track_files));
    }

    private AudioService audio() {
        return host.audio.get();
    }

    private void menu(int id) {
        // clickMenuItem calls the activity's item handling directly, so an item works whether or
        // not the menu shows it; settle runs before any assertion.
        shadowOf(station).clickMenuItem(id);
        host.settle();
    }

    @Test
    public void listsTheTracksAndPlaysTheFirst() throws Exception {
        open();

        assertEquals(2, list.getChildCount());
        // Each row shows a title and then a description, so two rows give four texts in row order.
        assertEquals(List.of(TITLES[0], "The live stream in MP3", TITLES[1], "The live stream in AAC, for slow connections"),
                AppHost.shownTexts(list));
        assertTrue(audio().isPlaying());
        assertEquals(TITLES[0], nowPlaying());
        // Activation marks the playing row: the first is activated and the second is not.
        assertTrue(list.getChildAt(0).isActivated());
        assertFalse(list.getChildAt(1).isActivated());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void buttonsPauseStopPlayAndSkip() throws Exception {
        open();

        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        click(R.id.stop);
        assertTrue(audio().isStopped());
        assertTrue(shown(R.id.play));
        // After stop the now-playing text is empty, and the next play starts again at the first
        // track.
        assertEquals("", nowPlaying());

        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertTrue(shown(R.id.pause));
        assertEquals(TITLES[0], nowPlaying());

        // next moves to the second track, whose title also appears as now playing.
        click(R.id.next);
        assertEquals(TITLES[1], audio().getCurrentItem().title);
        assertEquals(TITLES[1], nowPlaying());
    }

    @Test
    public void aTappedRowPlays() throws Exception {
        open();

        list.getChildAt(1).performClick();
        host.settle();

        assertTrue(audio().isPlaying());
        assertEquals(TITLES[1], audio().getCurrentItem().title);
        assertEquals(TITLES[1], nowPlaying());
        assertTrue(list.getChildAt(1).isActivated());
        assertFalse(list.getChildAt(0).isActivated());
    }

    @Test
    public void menuShuffleRepeatStopAndShare() throws Exception {
        open();

        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlayMode.SHUFFLE, audio().getPlayMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlayMode.SEQUENTIAL, audio().getPlayMode());

        // Repeating one track, the first plays again when it ends, not the second
        menu(R.id.repeat_mode_single);
        host.idleFor(Duration.ofSeconds(61));
        assertTrue(audio().isPlaying());
        assertEquals(TITLES[0], audio().getCurrentItem().title);

        // Radio165079 keeps its share item out of the menu (shareVisible is false); the item is picked as the menu would
        menu(R.id.share);
        Intent share = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to " + title + " " + the track's URI.
        assertEquals("Listening to " + TITLES[0] + " http://localhost:8000/live.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.stop);
        assertTrue(audio().isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void refreshExpandsTheListAgainKeepingTheTrack() throws Exception {
        open();
        list.getChildAt(1).performClick();
        host.settle();
        View decor = station.getWindow().getDecorView();
        assertFalse(spinning(decor));

        // Clicked without settling so the spinner can be seen while the refresh is pending; after
        // settle it is gone and the status is SAVED.
        shadowOf(station).clickMenuItem(R.id.refresh);
        assertTrue(spinning(decor));
        host.settle();

        assertFalse(spinning(decor));
        assertEquals(PlaylistStatus.SAVED, Radio165079_PlaylistManager.readStatus(station));
        assertEquals(2, list.getChildCount());
        // After expanding again, the second row is still activated and the same track is current.
        assertTrue(list.getChildAt(1).isActivated());
        assertEquals(TITLES[1], audio().getCurrentItem().title);
    }

    /** True when the refresh spinner (the menu item's ProgressBar, in the action bar) is shown. */
    private static boolean spinning(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // An exact class match, so ProgressBar subclasses don't count; a view that isn't VISIBLE
        // returns false before its children are searched.
        if (view.getClass() == ProgressBar.class) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinning(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The station's saved playlist holds streams on a local server that answers /7.html with the status. */
    private AtomicInteger serveStatus(int code) throws Exception {
        // Counts requests to the status page, so a test can check how often it was asked.
        AtomicInteger asked = new AtomicInteger();
        String base = serveStatus(code, asked);
        // Both tracks are of type "stream", with descriptions "MP3" and "AAC".
        openSaved("Radio165079/radio_playlist_0", new String[] {base + "/live.mp3", base + "/live.aac"}, TITLES,
                new String[] {"MP3", "AAC"}, "stream", "stream");
        return asked;
    }

    @Test
    public void trackInfoShowsTheStreamStatus() throws Exception {
        serveStatus(200);

        Dialog info = trackInfo(1);

        assertTrue(info.isShowing());
        // A 200 from the status page adds "Artist - Song" after a blank line under the title.
        assertEquals(TITLES[1] + "\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals(ONLINE_STATUS,
                text(info, R.id.shoutcast_text));
        assertEquals("AAC", text(info, R.id.description_text));
    }

    @Test
    public void aFailedStatusPageShowsTheTrackAloneAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = serveStatus(404);

        // With a 404, the first track's dialog shows the title alone, and the counter must show
        // only one request to the status page.
        assertShownAloneAndAskedOnce(0, TITLES[0], asked);
    }

    @Test
    public void upReturnsHome() throws Exception {
        open();

        // Pressing up is expected to start HomeActivity and finish the station.
        shadowOf(station).clickMenuItem(android.R.id.home);

        Intent up = shadowOf(station).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(station.isFinishing());
    }
}
