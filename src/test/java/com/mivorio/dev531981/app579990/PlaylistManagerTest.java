/*
 * Exercises the playlist manager IntentService by calling onHandleIntent directly on the test
 * thread and collecting what it broadcasts through LocalBroadcastManager. setUp deletes the cached
 * JSON file and nulls the static current playlist, so each test starts empty. Its receiver appends
 * every matching broadcast, and received() drains the main looper before turning them into short
 * "ACTION STATUS" strings. The tests chain EXPAND, SAVE, LOAD with a maximum age, and CANCEL jobs.
 * They check the broadcasts, readStatus, the static current playlist and
 * AudioService.lastPlaylist, and the last test repeats one load across every station's manager
 * class by reflection.
 */
package com.mivorio.dev531981.app579990;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The playlist jobs as Radio165079 starts them: LOAD, EXPAND, SAVE and CANCEL intents to its manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names are built from this prefix, which includes the station; extras
     * use the shorter EXTRA prefix without it.
     */
    private static final String PREFIX = "com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev531981.app579990.PlaylistManager.extra.";
    private static final String FILENAME = "Radio165079_playlist.json";
    /**
     * 24 h × 3600 s × 1000 ms = 86,400,000 ms; used as the load's maximum age, and twice it
     * backdates the file so it counts as stale.
     */
    private static final long ONE_DAY = 86400000L;

    private Context context;
    private Radio165079_PlaylistManager manager;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The file and the static current playlist outlive a service instance, so both are reset
        // here to keep one test's results out of the next.
        new File(context.getCacheDir(), FILENAME).delete();
        Radio165079_PlaylistManager.setCurrentPlaylist(null);
        // Only create() is run; jobs are then invoked through onHandleIntent by hand, so they
        // finish on the test thread before the next line.
        manager = Robolectric.buildService(Radio165079_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent carrying categories only matches a filter that lists all of them, so
        // CATEGORY_DEFAULT is added to let broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The station's template: no tracks yet, its folder and modes set (Radio165079.reloadPlaylist). */
    private Playlist template() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.folder = "Radio165079/radio_playlist_0";
        builder.playMode = Playlist.PlayMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.id = "com.mivorio.dev531981.app579990.Radio165079";
        return builder.build();
    }

    private Intent expandIntent() {
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, context, Radio165079_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio165079_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio165079_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio165079_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio165079_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent loadIntent(long maxAge) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Radio165079_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private List<String> received() {
        // LocalBroadcastManager delivers through a handler on the main looper, so the looper must
        // idle before the collected list is complete.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Keeps only the text after the last dot plus any status; for example
            // "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes "PLAYLIST_NOT_LOADED
            // STALE".
            names.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
        }
        // Cleared so the next call reports only broadcasts sent after this one.
        broadcasts.clear();
        return names;
    }

    private void expandAndSave() {
        // EXPAND builds on the current playlist, so the template has to be set first.
        Radio165079_PlaylistManager.setCurrentPlaylist(template());
        manager.onHandleIntent(expandIntent());
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves() {
        Playlist template = template();
        Radio165079_PlaylistManager.setCurrentPlaylist(template);
        manager.onHandleIntent(expandIntent());

        // SAVE_AFTER_EXPANDING yields two broadcasts, expanded and then saved, in that order.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        assertEquals(PlaylistStatus.SAVED, Radio165079_PlaylistManager.readStatus(manager));
        Playlist expanded = Radio165079_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.lastPlaylist);
        assertEquals(2, expanded.size());
        assertEquals("Radio 165079 Live (AAC)", expanded.getItem(1).title);
        assertEquals(Playlist.PlayMode.SHUFFLE, expanded.playMode);
        assertTrue(new File(context.getCacheDir(), FILENAME).exists());
    }

    @Test
    public void loadReadsTheSavedPlaylistBack() {
        expandAndSave();
        // The index is moved to 1 before SAVE so the later load can show that the current index
        // goes through the file.
        Radio165079_PlaylistManager.getCurrentPlaylist().setCurrentIndex(1);
        manager.onHandleIntent(new Intent(PREFIX + "action.SAVE", null, context, Radio165079_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILENAME));
        // Drains the SAVE broadcasts so the assertion below sees only what the LOAD sent.
        received();
        // With the in-memory playlist gone, everything checked afterwards must have come from the
        // file.
        Radio165079_PlaylistManager.setCurrentPlaylist(null);

        manager.onHandleIntent(loadIntent(ONE_DAY));

        assertEquals(List.of("PLAYLIST_LOADED"), received());
        assertEquals(PlaylistStatus.FRESH, Radio165079_PlaylistManager.readStatus(manager));
        Playlist loaded = Radio165079_PlaylistManager.getCurrentPlaylist();
        assertEquals("com.mivorio.dev531981.app579990.Radio165079", loaded.id);
        assertEquals("Radio165079/radio_playlist_0", loaded.folder);
        assertEquals(Playlist.PlayMode.SHUFFLE, loaded.playMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("http://localhost:8000/live.aac", loaded.getUri(1));
        assertEquals("The live stream in MP3", loaded.getItem(0).description);
        assertTrue(loaded.getItem(0).type.isLiveStream());
        assertSame(loaded, AudioService.lastPlaylist);
    }

    @Test
    public void aStaleFileIsNotLoadedUnlessAnyAgeIsAccepted() {
        expandAndSave();
        received();
        // Backdates the file by two days, older than the one-day maximum age the next load passes.
        new File(context.getCacheDir(), FILENAME).setLastModified(System.currentTimeMillis() - 2 * ONE_DAY);

        manager.onHandleIntent(loadIntent(ONE_DAY));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), received());

        // The intent from createLoadIntent accepts any age, so the same two-day-old file now
        // loads.
        manager.onHandleIntent(Radio165079_PlaylistManager.createLoadIntent(context, FILENAME));
        assertEquals(List.of("PLAYLIST_LOADED"), received());
    }

    @Test
    public void aMissingFileIsNotFound() {
        manager.onHandleIntent(loadIntent(ONE_DAY));

        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), received());
        assertEquals(PlaylistStatus.NOT_FOUND, Radio165079_PlaylistManager.readStatus(manager));
        assertNull(Radio165079_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsTheLoadsThatFollow() {
        expandAndSave();
        received();
        // CANCEL is delivered through onStartCommand rather than onHandleIntent; the LOAD handled
        // after it is expected to end with an ERROR broadcast carrying CANCELLED_LOADING.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, context, Radio165079_PlaylistManager.class), 0, 1);

        manager.onHandleIntent(loadIntent(ONE_DAY));

        assertEquals(List.of("ERROR CANCELLED_LOADING"), received());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Radio165079_PlaylistManager.readStatus(manager));
    }

    /** Each manager loads a file the model saved (isDone / isFinished slips read every load as cancelled or failed). */
    @Test
    public void everyManagerLoadsASavedPlaylist() throws Exception {
        // Each name plus "_PlaylistManager" must be a class in this package offering static
        // createLoadIntent, readStatus and getCurrentPlaylist, and an onHandleIntent(Intent).
        String[] stations = {"Radio165079", "Radio165080", "Radio165083", "Radio165084", "Radio165085", "Radio165086",
                "Radio165090", "Radio165091", "Radio165092", "Radio165093", "Radio165094", "Radio165096", "Radio165098",
                "Radio165099", "Shoutcastradio_1606536789_c4a0e6fdb0"};
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        Playlist playlist = builder.addTracks(new String[] {"http://localhost:8000/live.mp3"}, new String[] {"Live"}, null, new String[] {"stream"}).build();
        // The file is written once and then loaded by each manager in turn.
        new Playlist.PlaylistFile(playlist).save(context, "saved.json");
        for (String station : stations) {
            Class<?> type = Class.forName("com.mivorio.dev531981.app579990." + station + "_PlaylistManager");
            IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
            Intent load = (Intent) type.getDeclaredMethod("createLoadIntent", Context.class, String.class).invoke(null, context, "saved.json");
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            // setAccessible lets the test call onHandleIntent and readStatus whatever access level
            // each class gives them.
            handle.setAccessible(true);
            handle.invoke(service, load);
            Method readStatus = type.getDeclaredMethod("readStatus", android.content.ContextWrapper.class);
            readStatus.setAccessible(true);
            // The station name is the assertion message, so a failure names the manager that
            // broke.
            assertEquals(station, PlaylistStatus.FRESH, readStatus.invoke(null, service));
            Playlist loaded = (Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null);
            assertEquals(station, "Live", loaded.getItem(0).title);
        }
    }
}
