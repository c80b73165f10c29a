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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Radio165094 as the app runs it: opened from the home screen, its list, the play button and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio165094Test {

    private static final String[] TITLES = {"Radio 165094 Live", "Radio 165094 Live (AAC)"};

    private final AppHost host = new AppHost();
    private Radio165094 station;
    private RecyclerView list;
    private HttpServer server;

    public Radio165094Test() {
        Radio165094_PlaylistManager.setCurrentPlaylist(null);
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
        List<String> classes = Arrays.asList(host.app.getResources().getStringArray(R.array.station_classes));
        shadowOf(home.getListView()).performItemClick(classes.indexOf(Radio165094.class.getName()));
        station = host.<Radio165094>openStarted(home).get();
        list = (RecyclerView) station.findViewById(R.id.recycler);
    }

    private boolean shown(int id) {
        return station.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String nowPlaying() {
        return ((TextView) station.findViewById(R.id.track_title)).getText().toString();
    }

    private void click(int id) {
        station.findViewById(id).performClick();
        host.settle();
    }

    @Test
    public void listsTheTracksAndPlaysFromTheButton() throws Exception {
        open(host.app.getResources().getStringArray(R.array.Radio165094_track_files));

        assertEquals(List.of(TITLES[0], "The live stream in MP3", TITLES[1], "The live stream in AAC, for slow connections"),
                AppHost.shownTexts(list));
        assertTrue(host.audio.get().isPlaying());

        click(R.id.stop);
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("", nowPlaying());

        click(R.id.play);
        assertTrue(host.audio.get().isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(TITLES[0], nowPlaying());
    }

    /** Saves the station's playlist with a stream and a file on a local server that answers /7.html with code. */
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
        String[] tracks = {base + "/live.mp3", base + "/show.mp3"};
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio165094.class.getName(), null);
        builder.folder = "Radio165094/radio_playlist_10";
        new Playlist.PlaylistFile(builder.addTracks(tracks, TITLES, new String[] {"MP3", "Show"}, new String[] {"stream", "file"}).build())
                .save(host.app, "Radio165094_playlist.json");
        open(tracks);
        return asked;
    }

    /** Long-presses the row, picks "Track info" and returns the dialog shown at the end. */
    private Dialog trackInfo(int row) throws Exception {
        list.getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(0);
        host.settle();
        if (station.infoTask != null) {
            station.infoTask.get(10, TimeUnit.SECONDS);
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
        assertEquals("MP3", text(info, R.id.description_text));
    }

    @Test
    public void aFailedStatusPageIsNotAskedAgain() throws Exception {
        AtomicInteger asked = serve(404);

        trackInfo(0).dismiss();
        Dialog info = trackInfo(0);

        assertTrue(info.isShowing());
        assertEquals(TITLES[0], text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals(1, asked.get());
    }

    /** A file's tags reach the dialog (Radio165094's own listener once dropped them). */
    @Test
    public void trackInfoShowsTheTagsOfAFile() throws Exception {
        serve(200);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/show.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "1999");

        Dialog info = trackInfo(1);

        assertEquals(TITLES[1], text(info, R.id.title_text));
        assertEquals(List.of("Artist", "Album", "1999", "Show"),
                List.of(text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text), text(info, R.id.description_text)));
        assertEquals(null, text(info, R.id.shoutcast_text));
    }
}
