package com.mivorio.dev531981.app579990;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

/** Radio165086 as the app runs it: opened from the home screen, its list, controls and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio165086Test {

    private static final String[] TITLES = {"Radio 165086 Live", "Radio 165086 Live (Ogg)"};

    private final AppHost host = new AppHost();
    private Radio165086 station;
    private RecyclerView list;
    private HttpServer server;

    @Before
    public void forgetThePlaylist() {
        Radio165086_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Taps the station's row on the home screen; its manager gives it the playlist. */
    private void open(String... tracks) throws Exception {
        AppHost.playable(tracks);
        HomeActivity home = AppHost.open(HomeActivity.class, null).get();
        List<String> titles = Arrays.asList(home.getResources().getStringArray(R.array.station_titles));
        shadowOf(home.getListView()).performItemClick(titles.indexOf(home.getString(R.string.Radio165086_activity_title)));
        station = host.<Radio165086>openStarted(home).get();
        list = (RecyclerView) station.findViewById(R.id.recycler);
    }

    @After
    public void stop() {
        host.audio.destroy();
        if (server != null) {
            server.stop(0);
        }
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
    public void listsTheTracksAndPlaysFromTheButtons() throws Exception {
        open(host.app.getResources().getStringArray(R.array.Radio165086_track_files));

        assertEquals(List.of(TITLES[0], "The live stream in MP3", TITLES[1], "The live stream in Ogg Vorbis"),
                AppHost.shownTexts(list));
        assertTrue(host.audio.get().isPlaying());
        assertEquals(TITLES[0], nowPlaying());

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
     * The station's saved playlist: two live streams on a local server that answers /7.html with
     * the given code, a remote file and an asset that is not there.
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
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio165086.class.getName(), null);
        builder.folder = "Radio165086/radio_playlist_5";
        String[] tracks = {base + "/live.mp3", base + "/live.ogg", base + "/show.mp3", "missing.mp3"};
        new Playlist.PlaylistFile(builder.addTracks(tracks, new String[] {TITLES[0], TITLES[1], "Show", "Jingle"},
                new String[] {"MP3", "Ogg", "Last show", "Bundled"}, new String[] {"stream", "stream", "file", "asset"}).build())
                .save(host.app, "Radio165086_playlist.json");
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

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheStreamStatus() throws Exception {
        serve(200);

        Dialog info = trackInfo(1);

        assertTrue(info.isShowing());
        assertEquals(TITLES[1] + "\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals("The stream is online\nListeners now: 12 (9 unique)\nMost listeners at once: 40\nListener limit: 100\nBitrate: 128 kbit/s",
                text(info, R.id.shoutcast_text));
        assertEquals("Ogg", text(info, R.id.description_text));
    }

    @Test
    public void aFailedStatusPageShowsTheTrackAloneAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = serve(404);

        Dialog info = trackInfo(0);
        assertEquals(TITLES[0], text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        info.dismiss();

        info = trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals(TITLES[0], text(info, R.id.title_text));
        assertEquals(1, asked.get());
    }

    @Test
    public void trackInfoShowsAFilesTagsAndForAMissingAssetTheTrackAlone() throws Exception {
        serve(200);
        String show = "http://127.0.0.1:" + server.getAddress().getPort() + "/show.mp3";
        ShadowMediaMetadataRetriever.addMetadata(show, METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(show, METADATA_KEY_ALBUM, "Shows");
        ShadowMediaMetadataRetriever.addMetadata(show, METADATA_KEY_YEAR, "2020");

        Dialog info = trackInfo(2);
        assertEquals(List.of("Show", "Host", "Shows", "2020", "Last show"),
                List.of(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                        text(info, R.id.year_text), text(info, R.id.description_text)));
        assertNull(station.trackInfoItem);
        info.dismiss();
        // Android prepares a managed dialog at every showDialog; Robolectric only when it creates one
        station.removeDialog(2);

        info = trackInfo(3);
        assertTrue(info.isShowing());
        assertEquals("Jingle", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals("Bundled", text(info, R.id.description_text));
    }
}
