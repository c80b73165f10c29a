/*
 * Drives AudioService through Robolectric and ShadowMediaPlayer. setUp registers the three URLs
 * with a 5000 ms duration so they can be prepared, binds the service through a START intent, gives
 * it a three-track playlist and turns auto-play off. Each test sends action intents through the
 * same ServiceController with a rising start id, then advances the main looper 200 ms so the
 * player callbacks and local broadcasts run. A receiver keeps every broadcast, and received()
 * turns them into action names, or the state for STATE_CHANGED, clearing the list each time.
 */
package com.mivorio.dev531981.app579990;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playback as the stations drive it: bound through the START intent, then action intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String ACTION = "com.mivorio.dev531981.app579990.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev531981.app579990.broadcast.";
    private static final String EXTRA = "com.mivorio.dev531981.app579990.extra.";
    private static final String STATION = "com.mivorio.dev531981.app579990.Radio165079";
    /**
     * Track 0 is a stream and tracks 1 and 2 are files, as set by playlist().
     */
    private static final String[] URLS = {"http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/c.mp3"};
    /**
     * The track length in milliseconds; the repeat test advances the looper this far to reach the
     * end of a track.
     */
    private static final int DURATION = 5000;

    private Application context;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private int startId;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        for (String url : URLS) {
            // The second MediaInfo argument is ShadowMediaPlayer's preparation delay in
            // milliseconds, which the 200 ms idle covers.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        }
        playlist = playlist(URLS);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Intent bind = new Intent(ACTION + "START", null, context, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 3);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // The binder holds a reference to the service, which the test uses to call it directly.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
        service.setPlaylist(playlist);
        // Player type 3 is set on the field as well as in the START and PLAY extras.
        service.playerType = 3;
        service.setAutoPlay(false);
    }

    private Playlist playlist(String... urls) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(STATION, "Radio 165079");
        String[] titles = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Track " + i;
        }
        // The titles fill both text arrays; the types make track 0 a stream and the rest files.
        return builder.addTracks(urls, titles, titles, new String[] {"stream", "file", "file"}).build();
    }

    private void start(String action, int trackIndex) {
        Intent intent = new Intent(ACTION + action, null, context, AudioService.class);
        // A negative index sends the action with no extras, as PAUSE, STOP, NEXT and PREVIOUS are
        // sent.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex).putExtra(EXTRA + "PLAYER_TYPE", 3);
        }
        // Each command gets a new start id.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private void idle() {
        // 200 ms covers the 100 ms preparation delay set in setUp.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The broadcasts since the last call: action name, and the state for STATE_CHANGED. */
    private List<String> received(String only) {
        List<String> names = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            String name = intent.getAction().substring(BROADCAST.length());
            if (only == null || only.equals(name)) {
                String state = intent.getStringExtra(EXTRA + "STATE");
                // STATE_CHANGED is recorded as its state, for example "Playing"; other broadcasts
                // keep their action name.
                names.add(state != null ? state : name);
            }
        }
        // Clearing means the next call sees only newer broadcasts.
        broadcasts.clear();
        return names;
    }

    @Test
    public void playsAStreamThenPausesResumesAndStops() {
        start("PLAY", 0);
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Preparing", "Playing"), received(null));
        assertTrue(service.isStreaming());
        assertEquals("Track 0", service.getNowPlayingText());

        Notification notification = Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The notification's content intent reopens the station activity and marks itself as
        // coming from the notification.
        Intent reopen = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(STATION, reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        start("PAUSE", -1);
        start("PLAY", 0);
        start("STOP", -1);
        assertEquals(List.of("Paused", "Playing", "Stopped"), received("STATE_CHANGED"));
        // After STOP the position reads -1 and the notification is gone.
        assertEquals(-1, service.getPosition());
        assertTrue(Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        start("PLAY", 0);
        start("NEXT", -1);
        assertEquals(URLS[1], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        start("PREVIOUS", -1);
        assertEquals(URLS[0], service.getCurrentItem().uri);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void theEndOfATrackAdvancesUnderTheRepeatMode() {
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS};
        // Index after track 2 ends: OFF stops with -1, ONE_TRACK stays on 2, ALL_TRACKS wraps to
        // 0.
        int[] after = {-1, 2, 0};
        for (int i = 0; i < modes.length; i++) {
            service.setRepeatMode(modes[i]);
            start("PLAY", 2);
            // Drops the broadcasts from starting play, so only those from the track's end are
            // checked.
            received(null);
            // Running for the full duration fires completion; the next idle covers the preparation
            // of whatever plays next.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
            idle();
            assertEquals(modes[i].name(), after[i], playlist.getCurrentIndex());
            assertEquals(modes[i].name(), after[i] == -1 ? List.of("Stopped") : List.of("Preparing", "Playing"), received("STATE_CHANGED"));
            start("STOP", -1);
        }
    }

    @Test
    public void anUnknownSourceEndsInAnError() {
        service.setPlaylist(playlist("http://localhost/unknown.mp3"));
        start("PLAY", 0);
        // The last broadcast is ERROR, carrying the message with the track title.
        assertEquals("Unable to play Track 0", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Preparing", "Stopped", "POSITION_CHANGED", "ERROR"), received(null));
        assertTrue(service.isStopped());
    }

    @Test
    public void theAdsPauseAPlayingTrackAndResumeIt() {
        start("PAUSE_IF_PLAYING", -1);
        // Nothing is playing, so pausing does nothing and sends nothing.
        assertEquals(List.of(), received(null));

        start("PLAY", 1);
        broadcasts.clear();
        start("PAUSE_IF_PLAYING", -1);
        // The first broadcast after the pause is STATE_CHANGED, carrying the paused item.
        Intent paused = broadcasts.get(0);
        assertEquals("Paused", paused.getStringExtra(EXTRA + "STATE"));
        AudioItem item = paused.getParcelableExtra(EXTRA + "AUDIO_ITEM");
        assertEquals(URLS[1], item.uri);

        Intent other = new Intent(ACTION + "PLAY_IF_PAUSED", null, context, AudioService.class);
        // PLAY_IF_PAUSED with a different item leaves the pause in place; only the paused item
        // resumes it.
        controller.withIntent(other.putExtra(EXTRA + "AUDIO_ITEM", playlist.getItem(0))).startCommand(0, ++startId);
        assertTrue(service.isPaused());
        controller.withIntent(other.putExtra(EXTRA + "AUDIO_ITEM", item)).startCommand(0, ++startId);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aDownloadedTrackPlaysOnceItsPlaylistIsLoaded() throws Exception {
        // With no playlist, the service must load it through the pending intent in the PLAY
        // extras.
        service.setPlaylist(null);
        new Playlist.PlaylistFile(playlist).save(context, "Radio165079_playlist.json");
        Intent play = new Intent(ACTION + "PLAY", null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_ID", STATION)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                        Radio165079_PlaylistManager.createLoadIntent(context, "Radio165079_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, ++startId);

        // The pending intent starts the playlist manager, whose intent is run here by hand.
        Intent load = Shadows.shadowOf(context).getNextStartedService();
        Robolectric.buildService(Radio165079_PlaylistManager.class).create().get().onHandleIntent(load);
        idle();
        assertEquals(STATION, service.getPlaylist().id);
        assertEquals(URLS[2], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}
