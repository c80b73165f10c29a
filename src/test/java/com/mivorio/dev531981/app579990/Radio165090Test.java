package com.mivorio.dev531981.app579990;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Radio165090 as the app runs it: opened from the home screen, its list, controls and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio165090Test {

    private static final String[] TITLES = {"Radio 165090 Live", "Radio 165090 Live (low bandwidth)"};

    private final AppHost host = new AppHost();
    private Radio165090 station;
    private RecyclerView list;
    private HttpServer server;

    @Before
    public void reset() {
        Radio165090_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stop() {
        host.audio.destroy();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Taps the station's row on the home screen; its manager builds the list and the first track plays. */
    private void open(String... tracks) throws Exception {
        AppHost.playable(tracks);
        HomeActivity home = AppHost.open(HomeActivity.class, null).get();
        int row = Arrays.asList(host.app.getResources().getStringArray(R.array.station_classes)).indexOf(Radio165090.class.getName());
        shadowOf(home.getListView()).performItemClick(row);
        station = host.<Radio165090>openStarted(home).get();
        list = (RecyclerView) station.findViewById(R.id.recycler);
    }

    private String nowPlaying() {
        return ((TextView) station.findViewById(R.id.track_title)).getText().toString();
    }

    private boolean shown(int id) {
        return station.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        station.findViewById(id).performClick();
        host.settle();
    }

    @Test
    public void listsTheTracksPlaysAndPauses() throws Exception {
        open(host.app.getResources().getStringArray(R.array.Radio165090_track_files));
        AudioService audio = host.audio.get();

        assertEquals(List.of(TITLES[0], "The live stream at 128 kbit/s", TITLES[1], "The live stream at 48 kbit/s, for slow connections"),
                AppHost.shownTexts(list));
        assertEquals(PlaylistStatus.SAVED, Radio165090_PlaylistManager.readStatus(station));
        assertTrue(audio.isPlaying());
        assertEquals(TITLES[0], nowPlaying());
        assertTrue(shown(R.id.pause));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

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
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] page = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(code, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio165090.class.getName(), null);
        builder.folder = "Radio165090/radio_playlist_6";
        String[] tracks = {base + "/live.mp3", base + "/low.mp3"};
        new Playlist.PlaylistFile(builder.addTracks(tracks, TITLES, new String[] {"High", "Low"}, new String[] {"stream", "stream"}).build())
                .save(host.app, "Radio165090_playlist.json");
        open(tracks);
        return asked;
    }

    /** Long-presses the row and picks "Track info" from its context menu; returns the dialog shown at the end. */
    private Dialog trackInfo(int row) throws Exception {
        list.getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(station.getString(R.string.audio_context_menu_track_info), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu.getListView()).performItemClick(0);
        host.settle();
        if (station.metadataTask != null) {
            station.metadataTask.get(10, TimeUnit.SECONDS);
        }
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheStreamStatus() throws Exception {
        serveStatus(200);

        Dialog info = trackInfo(1);

        assertTrue(info.isShowing());
        assertEquals(TITLES[1] + "\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals("The stream is online\nListeners now: 12 (9 unique)\nMost listeners at once: 40\nListener limit: 100\nBitrate: 128 kbit/s",
                text(info, R.id.shoutcast_text));
        assertEquals("Low", text(info, R.id.description_text));
    }

    @Test
    public void aFailedStatusPageShowsTheTrackAloneAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = serveStatus(404);

        Dialog info = trackInfo(0);
        assertEquals(TITLES[0], text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        info.dismiss();

        info = trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals(TITLES[0], text(info, R.id.title_text));
        assertEquals(1, asked.get());
    }
}
