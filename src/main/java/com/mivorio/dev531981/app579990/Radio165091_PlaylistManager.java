/*
 * Runs playlist work on a background worker and reports each outcome through local broadcasts.
 * LOAD reads a playlist file and checks its age. EXPAND builds a full playlist from the current
 * one plus four string-array resources, and can save it afterwards. SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in SharedPreferences,
 * so any context can poll it through readStatus. The static currentPlaylist is shared with other
 * classes and is replaced when a load or expand broadcast is sent. CANCEL arrives in
 * onStartCommand on the main thread and sets flags that the worker checks after its current step.
 */
package com.mivorio.dev531981.app579990;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio165091_PlaylistManager extends IntentService {
    /**
     * The action and broadcast names used in this class begin with this string; the extra keys do
     * not, since they lack the Radio165091 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.";
    }

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the file object of the latest load or save, so that the main thread can mark it
     * CANCELLED while the worker is inside load().
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Kept in a field so that onStartCommand and onDestroy can cancel a build that is still in
     * progress on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Not volatile. It is written by setCurrentPlaylist and by the two success broadcasts, and it
     * is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Nothing in this class clears it, so once set it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reads the persisted status rather than the instance field, so callers need no reference to
     * the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus cur = readStatus(contextWrapper);
        return cur == PlaylistStatus.LOADING || cur == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus cur = readStatus(contextWrapper);
        return cur == PlaylistStatus.SAVING || cur == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus cur = readStatus(contextWrapper);
        return cur == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A missing STATUS key yields UNKNOWN. Stored values come from saveStatus via name(), so
     * valueOf maps them back; any other string would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A max age of zero makes loadPlaylist skip its age check, so a file of any age is read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
            new Intent(
                "com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.action.LOAD",
                null, context, Radio165091_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    public Radio165091_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Radio165091_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method below relies on this manager, so broadcasts only work after
        // onCreate has run.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader holds a file being written, so it is left alone;
        // a load that is running or pending is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL can reach a load or
        // expand that is still in progress on the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent, which ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sends zero.
                final long maxAge = intent.getLongExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    java.util.concurrent.TimeUnit.DAYS.toMillis(1));
                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A loader cancelled while it read the file also counts, so such
                    // a load is reported as cancelled rather than loaded.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // loadPlaylist returns non-null only for FRESH data; STALE, NOT_FOUND and
                    // ERROR_LOADING all go to the not-loaded broadcast, whose STATUS extra tells
                    // them apart.
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so that later changes to the static field do not alter the
                // playlist being expanded or the id reported.
                final Playlist unexpandedPlaylist = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.id;
                    // A missing extra yields 0, so callers are expected to supply all four
                    // resource IDs.
                    final int filesArrayResId =
                        intent.getIntExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayResId =
                        intent.getIntExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayResId =
                        intent.getIntExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayResId =
                        intent.getIntExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename =
                        intent.getStringExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME");
                    // A null filename still passes this test, because "".equals(null) is false.
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) &&
                        intent.getBooleanExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        // No return here: the checks below still run with no expanded playlist
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Only the id and name go to the constructor; the lines below copy the
                            // rest.
                            expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesArrayResId);
                                String[] titles = res.getStringArray(titlesArrayResId);
                                String[] descs = res.getStringArray(descriptionsArrayResId);
                                String[] trackTypes = res.getStringArray(trackTypesArrayResId);
                                // The folder, source, play mode and repeat mode of the unexpanded
                                // playlist carry over; addTracks then adds the tracks of the resource
                                // arrays.
                                expander.folder = unexpandedPlaylist.folder;
                                expander.source = unexpandedPlaylist.source;
                                expander.playMode = unexpandedPlaylist.playMode;
                                expander.repeatMode = unexpandedPlaylist.repeatMode;
                                playlist = expander.addTracks(files, titles, descs, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is tested before success, so a build cancelled midway is
                    // reported as cancelled even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        // The status is set before the notifications go out, and the optional save
                        // comes after the expanded broadcast. Listeners therefore see EXPANDED
                        // first, then SAVING and SAVED.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded instance is passed here, and the broadcast below makes it
                        // current.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There was no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current when the intent is handled. savePlaylist sets
                // SAVING again after it checks its arguments, or sets ERROR_SAVING on a null
                // playlist or an empty filename.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * The field feeds the STATUS extra of broadcasts from this process; the persisted copy is what
     * readStatus reads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Returns a playlist only when the file loads without cancel or failure and passes the age
     * check; every other path sets a status and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before load() so that the age is measured from when the request started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled, the status stays LOADING here; onHandleIntent
                // detects the cancel and sets CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long dataAge = now - this.loader.timestamp;
                    // Example: with maxAge at one day (86400000 ms) and a timestamp two days old,
                    // dataAge is 172800000, which exceeds maxAge, so the result is STALE. A
                    // timestamp in the future gives a negative age and is also STALE.
                    if (maxAgeMillis > 0 && (dataAge < 0 || dataAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before currentPlaylist changes, because that only
                        // happens in broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reuses the loader field for the writer, so onDestroy's SAVING check leaves this write
     * uncancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Uses the same preferences file and key that readStatus reads, and stores the enum's name so
     * it can be parsed back.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, status.name());
                // commit() writes synchronously, so readStatus called right after sees the new
                // value; this runs on the worker thread.
                prefEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra takes the field's value at call time, so every caller sets the status just
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Replaces currentPlaylist before sending, so receivers that call getCurrentPlaylist get the
     * new playlist. Unlike the error broadcasts, this one carries no STATUS extra.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            localIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", filename);
            localIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(localIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS", status.name());
        localIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Like the loaded broadcast, this makes the expanded playlist current before receivers are
     * told.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            localIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);
            this.broadcastManager.sendBroadcast(localIntent);
        }
    }

    /**
     * Carries only the filename; the SAVED status can be read through readStatus.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(localIntent);
    }
}
