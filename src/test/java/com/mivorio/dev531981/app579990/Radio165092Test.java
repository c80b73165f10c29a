package com.mivorio.dev531981.app579990;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Radio165092 as the app runs it: opened from the home screen, its list, controls and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio165092Test {

    private static final String[] TITLES = {"Radio 165092 Live", "Radio 165092 Live (AAC)", "Radio 165092 Show"};

    private final AppHost host = new AppHost();
    private Radio165092 station;
    private RecyclerView list;
    private HttpServer server;

    @Before
    public void forgetThePlaylist() {
        Radio165092_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stop() {
        host.audio.destroy();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Taps the station's row on the home screen; its manager builds the playlist and the first track plays. */
    private void open(String... tracks) throws Exception {
        AppHost.playable(tracks);
        HomeActivity home = AppHost.open(HomeActivity.class, null).get();
        List<String> stations = Arrays.asList(host.app.getResources().getStringArray(R.array.station_classes));
        shadowOf(home.getListView()).performItemClick(stations.indexOf(Radio165092.class.getName()));
        station = host.<Radio165092>openStarted(home).get();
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
        String[] tracks = {base + "/live.mp3", base + "/live.aac", base + "/show.mp3"};
        ShadowMediaMetadataRetriever.addMetadata(tracks[2], METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(tracks[2], METADATA_KEY_ALBUM, "Shows");
        ShadowMediaMetadataRetriever.addMetadata(tracks[2], METADATA_KEY_YEAR, "2020");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio165092.class.getName(), null);
        builder.folder = "Radio165092/radio_playlist_8";
        new Playlist.PlaylistFile(builder.addTracks(tracks, TITLES, new String[] {"MP3", "AAC", "Weekly"},
                new String[] {"stream", "stream", "file"}).build()).save(host.app, "Radio165092_playlist.json");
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
        if (station.trackInfoTask != null) {
            station.trackInfoTask.get(10, TimeUnit.SECONDS);
        }
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheFileTags() throws Exception {
        serve(200);

        Dialog info = trackInfo(1);
        assertTrue(info.isShowing());
        assertEquals(TITLES[1] + "\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals("The stream is online\nListeners now: 12 (9 unique)\nMost listeners at once: 40\nListener limit: 100\nBitrate: 128 kbit/s",
                text(info, R.id.shoutcast_text));
        assertEquals(null, text(info, R.id.artist_text));
        assertEquals("AAC", text(info, R.id.description_text));
        // Robolectric's showDialog prepares a dialog only when it makes it: this one goes
        station.removeDialog(2);

        info = trackInfo(2);
        assertTrue(info.isShowing());
        assertEquals(TITLES[2], text(info, R.id.title_text));
        assertEquals("Host", text(info, R.id.artist_text));
        assertEquals("Shows", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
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
        info.dismiss();

        info = trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals(TITLES[0], text(info, R.id.title_text));
        assertEquals(1, asked.get());
    }
}
