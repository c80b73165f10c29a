package com.mivorio.dev531981.app579990;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the stations' playlists: live streams and files from their URLs, asset tracks from the
 * playlist's folder. The stations bind to it for its state and start it with action intents;
 * it tells them what happens through local broadcasts, and shows a notification that reopens the
 * station while it has a track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.mivorio.dev531981.app579990.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev531981.app579990.broadcast.";
    private static final String EXTRA = "com.mivorio.dev531981.app579990.extra.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The playlist the last hook was given. */
    static volatile Playlist lastPlaylist;

    /** The service while it runs. */
    private static volatile AudioService running;

    /** The stations' code for the player they use (3). */
    public int playerType;

    /**
     * Main-looper handler: onPlaylistLoaded may come on any thread, while playlistLoaded must run
     * on the main thread with onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /** The item the player holds, null when stopped. */
    private AudioItem item;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer; getPosition and resume touch the player only
     * then.
     */
    private boolean prepared;
    /** False once a station took control: a playlist load then plays no waiting request. */
    private boolean autoPlay = true;
    /** A play request waiting for its playlist to load: the playlist's id and the track index. */
    private String pendingPlaylistId;
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        releasePlayer();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent == null) ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            // Keeps the previous player type when the extra is absent.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Example: a request for playlist "B" while holding "A" sends B's load intent; while
            // holding "B" it plays at once.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The track is in a playlist this service doesn't hold: its manager loads it, and
                // onPlaylistLoaded plays the track.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                // A new request turns auto-play back on, even after a station turned it off.
                autoPlay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Nothing will arrive, so no request waits, and the service stops below if
                    // idle.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                pause();
            }
        } else if ((ACTION + "PAUSE_IF_PLAYING").equals(action)) {
            // The ads pause a playing track only, and resume it with PLAY_IF_PAUSED.
            if (state == PlaybackState.Playing) {
                pause();
            }
        } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
            AudioItem paused = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
            // Only the track the ad paused is resumed, so a track changed meanwhile is not
            // restarted.
            if (state == PlaybackState.Paused && paused != null && paused.isSameAs(item)) {
                resume();
            }
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playCurrent();
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playCurrent();
            }
        }
        // A pending load keeps the service alive. stopSelf(startId) does nothing once a later
        // start has arrived.
        if (state == PlaybackState.Stopped && pendingPlaylistId == null) {
            stopSelf(startId);
        }
        // If the process is killed, the service is not recreated until started again.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** false: a playlist load that completes later starts no waiting play request. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayMode getPlayMode() {
        return (playlist == null) ? Playlist.PlayMode.SEQUENTIAL : playlist.playMode;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a track is preparing, playing or paused. */
    public boolean hasCurrentTrack() {
        return state != PlaybackState.Stopped;
    }

    /** The item being played, null when stopped. */
    public AudioItem getCurrentItem() {
        return item;
    }

    /** True when the item being played is a live stream. */
    public boolean isStreaming() {
        return item != null && item.type.isLiveStream();
    }

    /** The position in the track in ms, -1 before it is ready to play. */
    public int getPosition() {
        // player is non-null whenever prepared is true, since releasePlayer clears both.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The title of the item being played (its uri when it has none), "" when stopped. */
    public String getNowPlayingText() {
        if (item == null) {
            return "";
        }
        return (item.title != null && item.title.length() > 0) ? item.title : item.uri;
    }

    /** Stops playing and lets the player go: the track starts again from 0 when played next. */
    public void stopPlayback() {
        releasePlayer();
        item = null;
        setState(PlaybackState.Stopped);
        // The stations are told the position is 0.
        sendPosition(0);
        // Stays up while a playlist load is pending, so the waiting play can still start.
        if (pendingPlaylistId == null) {
            stopSelf();
        }
    }

    /** A manager read the playlist from its file. */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Recorded whether or not a service runs; the change to the player is posted to the main
        // thread.
        lastPlaylist = playlist;
        // Read once: running can turn null on the main thread at any time.
        final AudioService service = running;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistLoaded(playlist);
                }
            });
        }
    }

    /**
     * A manager has expanded a playlist and is about to make this expanded copy current; the
     * station then hands the service the copy through setPlaylist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /** Plays the track waiting for this playlist, or takes the fresh copy of the playlist it holds. */
    private void playlistLoaded(Playlist loaded) {
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            if (autoPlay) {
                playlist = loaded;
                play(pendingIndex);
            } else if (state == PlaybackState.Stopped) {
                stopSelf();
            }
        } else if (loaded.isSamePlaylist(playlist)) {
            // The same playlist reloaded: its current track stays current in the fresh copy; if
            // the track is no longer in it, the copy keeps its own index.
            int index = loaded.indexOf(item);
            if (index != -1) {
                loaded.setCurrentIndex(index);
            }
            playlist = loaded;
        }
    }

    /** Plays the track at index; resumes it when it is the paused track. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An out-of-range index plays the first track rather than nothing.
            index = 0;
        }
        if (index != playlist.getCurrentIndex()) {
            playlist.setCurrentIndex(index);
        }
        // Example: play(2) while track 2 is paused resumes it; while it is playing or preparing,
        // resume does nothing and it goes on.
        if (state != PlaybackState.Stopped && AudioItem.areSame(playlist.getItem(index), item)) {
            resume();
        } else {
            playCurrent();
        }
    }

    /** Plays the playlist's current track from its start, or stops when there is none. */
    private void playCurrent() {
        AudioItem next = (playlist == null) ? null : playlist.getCurrentItem();
        if (next == null) {
            stopPlayback();
            return;
        }
        // The previous track is released before the new one is announced.
        releasePlayer();
        item = next;
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        // Set before prepareAsync: onPrepared starts only a track still in Preparing, so a pause
        // in between holds it.
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (next.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder: folder "rock" and uri "a.mp3"
                // open "rock/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd((folder != null && folder.length() > 0) ? folder + "/" + next.uri : next.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The caller closes the descriptor, and may do so as soon as setDataSource
                    // returns.
                    fd.close();
                }
            } else {
                player.setDataSource(next.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure in openFd or setDataSource takes the same path as a player error.
            fail();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // A preparing track has no started player to pause; the Paused state alone keeps
            // onPrepared from starting it.
            player.pause();
        }
        setState(PlaybackState.Paused);
        // -1 before prepared is sent as 0.
        sendPosition(Math.max(getPosition(), 0));
    }

    /** Plays on a paused track; one still preparing plays once ready. */
    private void resume() {
        if (state == PlaybackState.Paused) {
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Back to Preparing, so onPrepared, still to come, starts it.
                setState(PlaybackState.Preparing);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A track paused or stopped while preparing is not started.
        if (state == PlaybackState.Preparing) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /** The track played to its end: on to the next under the playlist's repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
        }
        // With no playlist, or no current track after advancing, playCurrent stops.
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /** The track can't be played: stop, then say so. */
    private void fail() {
        // Read before stopPlayback clears the item.
        String name = getNowPlayingText();
        stopPlayback();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, name)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Records the state, tells the stations (a pause with the paused item) and shows it. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (newState == PlaybackState.Paused) {
            // Only a pause carries the item, which PLAY_IF_PAUSED later matches against.
            intent.putExtra(EXTRA + "AUDIO_ITEM", item);
        }
        send(intent);
        updateNotification();
    }

    private void sendPosition(int ms) {
        send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** While there is a track, a notification that reopens its station; none once stopped. */
    @SuppressWarnings("deprecation")
    private void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // playlist.id is the station's activity class name, which the content intent needs.
        if (state == PlaybackState.Stopped || playlist == null || playlist.id == null) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        Notification.Builder builder;
        // Channels exist from Android 8 on; creating an existing channel again keeps the user's
        // settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Intent station = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        // Ongoing only while not paused, so a paused track's notification can be swiped away.
        builder.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(getNowPlayingText())
                .setOngoing(state != PlaybackState.Paused)
                .setContentIntent(PendingIntent.getActivity(this, 0, station,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The fixed id replaces the previous notification rather than adding one.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
