package com.mivorio.dev531981.app579990;

import static org.junit.Assert.assertEquals;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the station screens' tests share: the station opened from its row on the home screen, its
 * buttons and track-info dialog, local SHOUTcast-like servers and a saved playlist for its manager.
 */
abstract class StationTestBase<T extends MivorioActivity> {

    /**
     * JUnit creates a new instance for each test, so each test gets a new host.
     */
    final AppHost host = new AppHost();
    private final Class<T> type;
    private final Function<T, TrackInfoTask<?, ?>> infoTask;
    /**
     * Every server made by serveStatus, so stop() can shut them all after the test.
     */
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    T station;
    RecyclerView list;

    /** The station's class, and where it keeps its running track-info task. */
    StationTestBase(Class<T> type, Function<T, TrackInfoTask<?, ?>> infoTask) {
        this.type = type;
        this.infoTask = infoTask;
    }

    /** AudioService keeps itself in a static while it runs: the next test class must not find it. */
    @After
    public void stop() {
        host.audio.destroy();
        // Each test's servers are stopped here, so none outlives its test.
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** Taps the station's row on the home screen; its manager builds (or loads) the list, and the first track plays. */
    void open(String... tracks) throws Exception {
        AppHost.playable(tracks);
        HomeActivity home = AppHost.open(HomeActivity.class, null).get();
        // The station's row is the position of its class name in station_classes; a class not
        // listed there gives -1.
        int row = Arrays.asList(home.getResources().getStringArray(R.array.station_classes)).indexOf(type.getName());
        shadowOf(home.getListView()).performItemClick(row);
        // The activity that the home screen started for the tapped row.
        station = type.cast(host.openStarted(home).get());
        list = (RecyclerView) station.findViewById(R.id.recycler);
        // The row tapped shows the title of the screen it opens
        assertEquals(station.getTitle().toString(), home.getListView().getItemAtPosition(row));
    }

    /** Shuffle under the controls turns on and off; Repeat goes from off to one track, all tracks and off again. */
    @Test
    public void shuffleAndRepeatIndicatorsGoThroughTheirModes() throws Exception {
        // Looks up the array named "<class simple name>_track_files"; if none exists,
        // getIdentifier gives 0 and getStringArray throws.
        open(host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier(type.getSimpleName() + "_track_files", "array", host.app.getPackageName())));
        AudioService audio = host.audio.get();

        // Each tap must also show the toast that names the new mode.
        tap(R.id.indicator_shuffle, R.string.audio_shuffle_is_on);
        assertEquals(Playlist.PlayMode.SHUFFLE, audio.getPlayMode());
        tap(R.id.indicator_shuffle, R.string.audio_shuffle_is_off);
        assertEquals(Playlist.PlayMode.SEQUENTIAL, audio.getPlayMode());

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; the checks follow that order.
        tap(R.id.indicator_repeat, R.string.repeating_current_song);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        tap(R.id.indicator_repeat, R.string.repeating_all_songs);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        tap(R.id.indicator_repeat, R.string.repeat_is_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
    }

    private void tap(int id, int toast) {
        click(id);
        assertEquals(station.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    String nowPlaying() {
        return ((TextView) station.findViewById(R.id.track_title)).getText().toString();
    }

    boolean shown(int id) {
        return station.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        station.findViewById(id).performClick();
        // Runs the work the click posted before the caller checks the screen.
        host.settle();
    }

    /** A local server whose /7.html answers with the given HTTP code and a status page; counts the requests. Returns its address. */
    String serveStatus(int code, AtomicInteger asked) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            // Its fields give ONLINE_STATUS: 12 listeners now, 40 at most at once, a limit of 100,
            // 9 unique, 128 kbit/s, then the song "Artist - Song".
            byte[] page = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // The page is sent whatever the code is, so a failure is signalled only by the status
            // code.
            exchange.sendResponseHeaders(code, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Saves the station's playlist (in the given folder) with these tracks, so its manager LOADs it, and opens the station. */
    void openSaved(String folder, String[] tracks, String[] titles, String[] descriptions, String... types) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(type.getName(), null);
        builder.folder = folder;
        new Playlist.PlaylistFile(builder.addTracks(tracks, titles, descriptions, types).build())
                .save(host.app, type.getSimpleName() + "_playlist.json");
        // The tracks are made playable as well, so the first one starts when the station opens.
        open(tracks);
    }

    /** Long-presses the row and picks "Track info" from its context menu; returns the dialog shown at the end. */
    Dialog trackInfo(int row) throws Exception {
        list.getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Track info must be the first item of the context menu, because item 0 is the one picked.
        assertEquals(station.getString(R.string.audio_context_menu_track_info), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu.getListView()).performItemClick(0);
        host.settle();
        // The task can be null when no read was started, for instance when the result is already
        // known; otherwise this waits up to 10 seconds for the read, and the next settle delivers
        // the result.
        TrackInfoTask<?, ?> task = infoTask.apply(station);
        if (task != null) {
            task.get(10, TimeUnit.SECONDS);
        }
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    /** Closes the info dialog; Android prepares a managed dialog at every showDialog, Robolectric only when it creates one, so it is made anew. */
    void close(Dialog info) {
        info.dismiss();
        station.removeDialog(2);
    }

    /** A stream's status as the track-info dialog shows it, from the page that serveStatus serves. */
    static final String ONLINE_STATUS = "The stream is online\nListeners now: 12 (9 unique)\nMost listeners at once: 40\nListener limit: 100\nBitrate: 128 kbit/s";

    /**
     * Track info for the row whose status page fails shows the track alone (its title), and asked
     * again, shows it without asking the page again.
     */
    void assertShownAloneAndAskedOnce(int row, String title, AtomicInteger asked) throws Exception {
        Dialog info = trackInfo(row);
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        close(info);

        info = trackInfo(row);
        assertTrue(info.isShowing());
        assertEquals(title, text(info, R.id.title_text));
        // One request across both dialogs: the failure is remembered, not asked for again.
        assertEquals(1, asked.get());
    }

    static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden view gives null, so tests check that a field is hidden with assertEquals(null,
        // ...). The view must be a TextView.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }
}
