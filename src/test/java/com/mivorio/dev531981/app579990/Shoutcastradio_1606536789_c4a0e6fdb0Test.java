package com.mivorio.dev531981.app579990;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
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

/** Shoutcastradio_1606536789_c4a0e6fdb0 as the app runs it: opened from the home screen, its list, controls and track info. */
@RunWith(RobolectricTestRunner.class)
public class Shoutcastradio_1606536789_c4a0e6fdb0Test {

    private static final String[] TITLES = {"SHOUTcast Radio Live", "SHOUTcast Radio Live (low bandwidth)"};

    private final AppHost host = new AppHost();
    private Shoutcastradio_1606536789_c4a0e6fdb0 station;
    private RecyclerView list;
    private HttpServer server;

    @Before
    public void reset() {
        Shoutcastradio_1606536789_c4a0e6fdb0_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stop() {
        host.audio.destroy();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Taps the station's row on the home screen; its manager builds the list, and the first track plays. */
    private void open(String... tracks) throws Exception {
        AppHost.playable(tracks);
        HomeActivity home = AppHost.open(HomeActivity.class, null).get();
        List<String> classes = Arrays.asList(home.getResources().getStringArray(R.array.station_classes));
        shadowOf(home.getListView()).performItemClick(classes.indexOf(Shoutcastradio_1606536789_c4a0e6fdb0.class.getName()));
        station = host.<Shoutcastradio_1606536789_c4a0e6fdb0>openStarted(home).get();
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
        open(host.app.getResources().getStringArray(R.array.Shoutcastradio_1606536789_c4a0e6fdb0_track_files));

        assertEquals(List.of(TITLES[0], "The live stream at 128 kbit/s", TITLES[1], "The live stream at 48 kbit/s, for slow connections"),
                AppHost.shownTexts(list));
        // The station's folder reaches the expanded playlist (asset tracks and ringtones are found under it)
        assertEquals("Shoutcastradio_1606536789_c4a0e6fdb0/radio_playlist_14", Shoutcastradio_1606536789_c4a0e6fdb0_PlaylistManager.getCurrentPlaylist().folder);
        assertTrue(host.audio.get().isPlaying());
        assertEquals(TITLES[0], nowPlaying());

        click(R.id.stop);
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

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
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Shoutcastradio_1606536789_c4a0e6fdb0.class.getName(), null);
        builder.folder = "Shoutcastradio_1606536789_c4a0e6fdb0/radio_playlist_14";
        String[] tracks = {base + "/live.mp3", base + "/track.mp3"};
        new Playlist.PlaylistFile(builder.addTracks(tracks, TITLES, new String[] {"Live", "A file"}, new String[] {"stream", "file"}).build())
                .save(host.app, "Shoutcastradio_1606536789_c4a0e6fdb0_playlist.json");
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
    public void trackInfoShowsTheStreamStatus() throws Exception {
        serve(200);

        Dialog info = trackInfo(0);

        assertTrue(info.isShowing());
        assertEquals(TITLES[0] + "\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals("The stream is online\nListeners now: 12 (9 unique)\nMost listeners at once: 40\nListener limit: 100\nBitrate: 128 kbit/s",
                text(info, R.id.shoutcast_text));
        assertEquals("Live", text(info, R.id.description_text));
    }

    @Test
    public void aFailedStatusPageShowsTheTrackAloneAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = serve(404);

        Dialog info = trackInfo(0);
        assertEquals(TITLES[0], text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        info.dismiss();

        info = trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals(TITLES[0], text(info, R.id.title_text));
        assertEquals(1, asked.get());
    }

    @Test
    public void trackInfoShowsTheTagsOfAFile() throws Exception {
        serve(200);
        String file = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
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
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals("A file", text(info, R.id.description_text));
    }
}
