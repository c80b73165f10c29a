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
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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

/** Radio165093 as the app runs it: opened from the home screen, its list, controls and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio165093Test {

    private static final String[] TITLES = {"Radio 165093 Live", "Radio 165093 Live (64k)"};

    private final AppHost host = new AppHost();
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private Radio165093 station;
    private RecyclerView list;

    @Before
    public void forgetThePlaylist() {
        Radio165093_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stop() {
        host.audio.destroy();
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** Taps the station's row on the home screen; its manager builds (or loads) the list and the first track plays. */
    private void open(String... tracks) throws Exception {
        AppHost.playable(tracks);
        HomeActivity home = AppHost.open(HomeActivity.class, null).get();
        ListView stations = home.getListView();
        for (int i = 0; i < stations.getCount(); i++) {
            if (home.getString(R.string.Radio165093_activity_title).equals(stations.getAdapter().getItem(i))) {
                shadowOf(stations).performItemClick(i);
            }
        }
        station = host.<Radio165093>openStarted(home).get();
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
    public void opensFromHomeListsItsTracksAndPlays() throws Exception {
        open(host.app.getResources().getStringArray(R.array.Radio165093_track_files));

        assertEquals(List.of(TITLES[0], "The live stream at 128 kbit/s", TITLES[1], "The live stream at 64 kbit/s, for slow connections"),
                AppHost.shownTexts(list));
        assertTrue(host.audio.get().isPlaying());
        assertEquals(TITLES[0], nowPlaying());

        click(R.id.stop);
        assertTrue(host.audio.get().isStopped());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        click(R.id.next);
        click(R.id.play);
        assertTrue(host.audio.get().isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(TITLES[1], nowPlaying());
    }

    /** A local server whose /7.html answers with the given HTTP code; counts the requests. */
    private String serveStatus(int code, AtomicInteger asked) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] page = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(code, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Saves the station's playlist with these tracks, so its manager LOADs it, and opens the station. */
    private void openSaved(String[] tracks, String[] types) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio165093.class.getName(), null);
        builder.folder = "Radio165093/radio_playlist_9";
        String[] titles = {TITLES[0], TITLES[1], "Song"};
        new Playlist.PlaylistFile(builder.addTracks(tracks, titles, new String[] {"High", "Low", "A file"}, types).build())
                .save(host.app, "Radio165093_playlist.json");
        open(tracks);
    }

    /** Long-presses the row and picks "Track info" from its context menu; returns the dialog shown at the end. */
    private Dialog trackInfo(int row) throws Exception {
        list.getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(station.getString(R.string.audio_context_menu_track_info), menu.getListView().getAdapter().getItem(0).toString());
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
    public void trackInfoShowsTheStreamStatusAndDoesNotAskABadPageAgain() throws Exception {
        AtomicInteger good = new AtomicInteger();
        AtomicInteger bad = new AtomicInteger();
        openSaved(new String[] {serveStatus(200, good) + "/live.mp3", serveStatus(404, bad) + "/low.mp3"}, new String[] {"stream", "stream"});

        Dialog info = trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals(TITLES[0] + "\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals("The stream is online\nListeners now: 12 (9 unique)\nMost listeners at once: 40\nListener limit: 100\nBitrate: 128 kbit/s",
                text(info, R.id.shoutcast_text));
        assertEquals("High", text(info, R.id.description_text));
        // Robolectric prepares a dialog only when it creates it: the next one is made anew
        station.removeDialog(2);

        for (int i = 0; i < 2; i++) {
            info = trackInfo(1);
            assertTrue(info.isShowing());
            assertEquals(TITLES[1], text(info, R.id.title_text));
            assertEquals(null, text(info, R.id.shoutcast_text));
            station.removeDialog(2);
        }
        assertEquals(1, bad.get());
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        String base = serveStatus(200, new AtomicInteger());
        String file = base + "/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_YEAR, "1999");
        openSaved(new String[] {base + "/live.mp3", base + "/low.mp3", file}, new String[] {"stream", "stream", "file"});

        Dialog info = trackInfo(2);

        assertTrue(info.isShowing());
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("A file", text(info, R.id.description_text));
    }
}
