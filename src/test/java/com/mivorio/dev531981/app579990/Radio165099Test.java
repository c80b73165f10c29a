package com.mivorio.dev531981.app579990;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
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

/** Radio165099 as the app runs it: opened from the home screen, its list, controls and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio165099Test {

    private static final String[] TITLES = {"Radio 165099 Live", "Radio 165099 Live (AAC)"};

    private final AppHost host = new AppHost();
    private Radio165099 station;
    private RecyclerView list;
    private HttpServer server;

    {
        Radio165099_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Taps the station's row on the home screen; its playlist comes from its manager, and the first track plays. */
    private void open(String... tracks) throws Exception {
        AppHost.playable(tracks);
        HomeActivity home = AppHost.open(HomeActivity.class, null).get();
        List<String> classes = Arrays.asList(home.getResources().getStringArray(R.array.station_classes));
        shadowOf(home.getListView()).performItemClick(classes.indexOf(Radio165099.class.getName()));
        station = host.<Radio165099>openStarted(home).get();
        list = (RecyclerView) station.findViewById(R.id.recycler);
    }

    @After
    public void stop() {
        host.audio.destroy();
        if (server != null) {
            server.stop(0);
        }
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
    public void listsTheTracksPlaysAndStops() throws Exception {
        open(host.app.getResources().getStringArray(R.array.Radio165099_track_files));

        assertEquals(Arrays.asList(TITLES[0], "The live stream in MP3", TITLES[1], "The live stream in AAC, for slow connections"),
                AppHost.shownTexts(list));
        assertTrue(host.audio.get().isPlaying());
        assertEquals(TITLES[0], nowPlaying());
        assertTrue(shown(R.id.pause));

        click(R.id.stop);
        assertTrue(host.audio.get().isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("", nowPlaying());

        click(R.id.play);
        assertTrue(host.audio.get().isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(TITLES[0], nowPlaying());
    }

    /**
     * The station's saved playlist: a live stream on a local server that answers /7.html with the
     * status, a file there with tags, and an asset that is not in the app.
     */
    private AtomicInteger serve(int code) throws Exception {
        AtomicInteger asked = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] page = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio165099.class.getName(), null);
        builder.folder = "Radio165099/radio_playlist_13";
        String[] tracks = {base + "/live.mp3", base + "/song.mp3", "missing.mp3"};
        new Playlist.PlaylistFile(builder.addTracks(tracks, new String[] {TITLES[0], "Song", "Jingle"},
                new String[] {"MP3", "A song", "A jingle"}, new String[] {"stream", "file", "asset"}).build())
                .save(host.app, "Radio165099_playlist.json");
        open(tracks[0]);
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

    /** Closes the info dialog; Robolectric prepares a managed dialog only when it creates it, so it is made anew. */
    private void close(Dialog info) {
        info.dismiss();
        station.removeDialog(2);
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheStreamStatusTheFileTagsAndAMissingAssetAlone() throws Exception {
        serve(200);

        Dialog info = trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals(TITLES[0] + "\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals("The stream is online\nListeners now: 12 (9 unique)\nMost listeners at once: 40\nListener limit: 100\nBitrate: 128 kbit/s",
                text(info, R.id.shoutcast_text));
        close(info);

        info = trackInfo(1);
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertEquals(null, text(info, R.id.album_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals("A song", text(info, R.id.description_text));
        close(info);

        info = trackInfo(2);
        assertTrue(info.isShowing());
        assertEquals("Jingle", text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.artist_text));
        assertEquals("A jingle", text(info, R.id.description_text));
    }

    @Test
    public void aFailedStatusPageShowsTheTrackAloneAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = serve(404);

        Dialog info = trackInfo(0);
        assertEquals(TITLES[0], text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        close(info);

        info = trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals(TITLES[0], text(info, R.id.title_text));
        assertEquals(1, asked.get());
    }
}
