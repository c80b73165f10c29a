/*
 * Runs playlist commands one at a time on a worker thread: load reads a saved playlist file and
 * checks its age, expand builds a fuller playlist from string-array resources on top of the
 * current one, and save writes the current playlist to a file. Each step records its
 * PlaylistStatus in a field and in a private preferences file, so other components can query
 * progress through the static readStatus helpers, and it reports the outcome through local
 * broadcasts. A loaded or expanded playlist is kept in a static field shared with callers. Cancel
 * requests are handled in onStartCommand on the main thread, so they can reach a loader or builder
 * that is still busy.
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

/**
 * IntentService that loads, expands and saves the current playlist.
 * Available commands are: LOAD, EXPAND, SAVE and CANCEL.
 *
 * The current playlist is available from the static method getCurrentPlaylist().
 *
 * The status is written to the SharedPreferences under the key "STATUS"
 * and reported through local broadcasts.
 */
public class Radio165093_PlaylistManager extends IntentService {
    public static final String EXTRA_FILENAME = "com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.PLAYLIST_ID";

    static final String ACTION_LOAD = "com.mivorio.dev531981.app579990.Radio165093.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev531981.app579990.Radio165093.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev531981.app579990.Radio165093.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev531981.app579990.Radio165093.PlaylistManager.action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531981.app579990.Radio165093.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app579990.Radio165093.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app579990.Radio165093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531981.app579990.Radio165093.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev531981.app579990.Radio165093.PlaylistManager.broadcast.ERROR";

    /**
     * Shared by every instance and by callers through the static getter and setter; replaced only
     * after a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread by setStatus and read in onDestroy and in broadcasts; volatile
     * so the main thread sees the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand when a CANCEL intent arrives and checked by the worker thread before
     * expanding and after loading; no code here clears it, so it stays set for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    /** Is loading/saving a playlist. */
    private volatile Playlist.PlaylistFile loader;
    /** Is expanding a playlist. */
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio165093_PlaylistManager() {
        super(Radio165093_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD intent for this service; a max age of 0 switches off the staleness check in
     * loadPlaylist, whereas an intent that lacks the extra gets one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio165093_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist with an optional max age restriction.
     * @return The loaded playlist, or null on error.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return playlist;
        }
        try {
            // The clock is read before load(), so the age is measured against the start of this
            // load.
            long currentMilliseconds = System.currentTimeMillis();
            loader.load(Radio165093_PlaylistManager.this, filename);

            // A cancelled loader returns null here without changing the status, so the caller
            // sees the status set before the load; a failed loader sets ERROR_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            long ageMilliseconds = currentMilliseconds - loader.timestamp;
            // A limit of 0 or less disables the check; otherwise a timestamp in the future
            // (negative age) or one older than the limit marks the file STALE and nothing is read.
            // Example: a limit of 86400000 and an age of 172800000 gives STALE, while an age of
            // 3600000 passes.
            if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // Only reached for a fresh file; AudioService hears of the playlist here, before
            // onHandleIntent makes it current and broadcasts it.
            playlist = loader.read(Radio165093_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /** Saves a playlist. */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING with an error broadcast, as an IOException does.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so a CANCEL intent can mark a running save as cancelled;
            // onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Radio165093_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // setStatus must run before broadcastError, because the broadcast copies the status field
        // into EXTRA_STATUS.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored copy in step: the field feeds broadcasts and the preferences
     * feed the static query helpers.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** Saves status to preferences file. */
    private void saveStatus(final String statusKey, final PlaylistStatus status) {
        // The file name and key must match those in readStatus; commit() writes to disk before
        // returning, unlike apply().
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531981.app579990.Radio165093.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev531981.app579990.Radio165093.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The prefix matches the start of every ACTION_ and BROADCAST_ constant but not the EXTRA_
     * keys, which lack the Radio165093 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev531981.app579990.Radio165093.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Each extra is left out when null, so receivers must check for it; the status sent is
     * whatever setStatus stored last.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the preferences rather than an instance, so they work without a reference
     * to the running service and reflect the last status any instance wrote.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so none may run before onCreate; local
        // broadcasts stay within the app process.
        broadcastManager = LocalBroadcastManager.getInstance(Radio165093_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled except while the status is SAVING, so a
        // save in progress is not marked; an active builder is cancelled outright.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a rejected request
                // passes through LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // A cancel overrides the result, whether it comes from the flag set by
                    // onStartCommand or is marked on the loader or builder: a playlist already
                    // read is dropped and CANCELLED_LOADING is broadcast.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // The playlist becomes current before the broadcast is sent, so receivers
                    // calling getCurrentPlaylist get it.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // EXTRA_STATUS carries the reason loadPlaylist recorded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The source is read once into a local, so later changes to the static field don't
                // affect this expansion.
                final Playlist sourcePlaylist = Radio165093_PlaylistManager.currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before building, so error broadcasts after the build still name the
                // source playlist.
                final String playlistId = sourcePlaylist.id;

                // Each extra names a string-array resource, and the four arrays go to addTracks
                // together.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the flag is set and the filename is not the empty
                // string; a null filename passes this test, and savePlaylist then records
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    playlist = null;
                } else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder is stored in the field before use, so a CANCEL arriving
                        // during addTracks or build can reach it through onStartCommand.
                        expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String[] allFiles = res.getStringArray(filesId);
                            String[] allTitles = res.getStringArray(titlesId);
                            String[] allDescriptions = res.getStringArray(descriptionsId);
                            String[] allTrackTypes = res.getStringArray(trackTypesId);
                            Playlist.PlaylistBuilder playlistExpander = expander;
                            // Folder, source, play mode and repeat mode are carried over from the
                            // source playlist; only the tracks come from the resources.
                            playlistExpander.folder = sourcePlaylist.folder;
                            playlistExpander.source = sourcePlaylist.source;
                            playlistExpander.playMode = sourcePlaylist.playMode;
                            playlistExpander.repeatMode = sourcePlaylist.repeatMode;
                            playlist = playlistExpander
                                    .addTracks(allFiles, allTitles, allDescriptions, allTrackTypes)
                                    .build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // A builder cancelled during the build discards its result, even when build
                // returned a playlist.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist, which becomes current just
                    // below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving comes after currentPlaylist is replaced and the broadcast is sent,
                    // and its own status (SAVED or ERROR_SAVING) overwrites EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; with no current playlist it records
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // super still queues the CANCEL intent, and onHandleIntent then returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
