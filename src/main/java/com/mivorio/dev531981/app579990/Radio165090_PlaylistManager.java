/*
 * Runs playlist load, expand, save and cancel requests one at a time on an IntentService worker
 * thread, and reports each outcome as a local broadcast. Every state change goes through
 * setStatus, which keeps the volatile field and a shared-preferences entry in step, so other
 * components can poll progress with readStatus and its helpers without binding to the service. The
 * last loaded or expanded playlist is held in a static field shared by every instance; EXPAND
 * builds from it and SAVE writes it, so a LOAD or setCurrentPlaylist must come first. Cancel
 * requests are caught in onStartCommand on the main thread and reach the worker through volatile
 * fields.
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

public class Radio165090_PlaylistManager extends IntentService {
	/**
	 * Each action and broadcast-action string begins with PREFS_NAME plus a dot, the value
	 * getActionPrefix returns; the EXTRA keys below do not share that prefix.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev531981.app579990.Radio165090.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev531981.app579990.Radio165090.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev531981.app579990.Radio165090.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev531981.app579990.Radio165090.PlaylistManager.action.CANCEL";

    /**
     * Error and PLAYLIST_NOT_LOADED broadcasts carry the status name under this key, so receivers
     * can tell a stale file from a missing one or a failed read.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev531981.app579990.Radio165090.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app579990.Radio165090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app579990.Radio165090.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev531981.app579990.Radio165090.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev531981.app579990.Radio165090.PlaylistManager.broadcast.ERROR";

    /**
     * Used both as the preferences file name and as the base of getActionPrefix, so renaming it
     * moves the stored status and changes the prefix together.
     */
    private static final String PREFS_NAME = "com.mivorio.dev531981.app579990.Radio165090.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is read and replaced by callers through
     * getCurrentPlaylist and setCurrentPlaylist as well as by the worker.
     */
    private static Playlist loadedPlaylist;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request and never cleared, so any LOAD or EXPAND this instance handles
     * afterwards is reported as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Assigned in onCreate; the broadcast helpers depend on it, so they work only after the
     * service has been created.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Create a new PlaylistManager to run on a background thread.
     */
    public Radio165090_PlaylistManager() {
        super("Radio165090_PlaylistManager");
    }


    /**
     * Create intent that when started will execute the LOAD action.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so any file that loads is
        // read however old; a LOAD intent without this extra gets one day instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio165090_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Load a playlist on a background thread.
     * @return the loaded playlist, or null if it could not be loaded or is stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading so onStartCommand and onDestroy can mark this loader
        // cancelled while load runs.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // now is taken before load, so the age below is measured from when the request
                // started rather than when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader cancelled or failed during load is not read here, and
                // no playlist is returned.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAgeMillis 86400000 and a file stamped two days earlier, age
                    // is 172800000, which exceeds the limit, so status becomes STALE and null is
                    // returned; a timestamp later than now gives a negative age and is also stale.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Nothing is read here; the caller gets null and sends PLAYLIST_NOT_LOADED
                        // carrying status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is given the playlist before the caller publishes it
                        // in the static field and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     *	Read the last status stored in the shared preferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // saveStatus writes names with name() and valueOf maps them back, so renaming a constant
        // makes valueOf throw on the old stored name; with no stored entry UNKNOWN is returned.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Receivers can match the action strings of this service by this prefix.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Replaces the playlist that the next EXPAND reads and SAVE writes; it neither changes the
     * stored status nor sends a broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Save a playlist on a background thread.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, for example SAVE before any load, or a missing or empty filename ends
        // with ERROR_SAVING and an error broadcast without touching any file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Held in the loader field so onDestroy can see it; onDestroy leaves it alone while status
        // is SAVING, so a save in progress is not marked cancelled.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED is stored before the broadcast goes out, so a receiver calling readStatus
            // already sees it.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Every status change goes through here, so the in-memory value used by broadcastError and the
     * stored value read by other components stay equal.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit is synchronous, so the status is on disk before the following broadcast,
                // and readers of readStatus see it.
                edit.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The error broadcast carries the current status field, so setStatus must be called first to
     * record why it failed; filename and playlist id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns whatever LOAD, EXPAND or setCurrentPlaylist last published; null until one of them
     * has run.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }


    /**
     * These helpers read the stored status, not the field, so any component can call them with its
     * own context and no service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return  (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return  (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override 
    public void onDestroy() {
        // Marks a running or pending loader cancelled and cancels a running or pending expander,
        // so work still in progress on the worker sees the cancellation.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     * @param intent message to action
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so a null or empty filename moves
            // straight from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loadPlaylist returns, so a cancel that arrived during the load
                // overrides any result, even one already handed to the audio service; a cancelled
                // expander left from an earlier EXPAND in this instance also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast so receivers that call
                        // getCurrentPlaylist see the new one.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Reached when the filename was valid but no playlist came back; the attached status
            // says whether it was STALE, NOT_FOUND or ERROR_LOADING.
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Copied once so a concurrent setCurrentPlaylist cannot swap the source in the middle
            // of the expansion.
            final Playlist sourcePlaylist = loadedPlaylist;
            if (sourcePlaylist != null) {
                String playlistId = sourcePlaylist.id;
                // Each of the four ids must name a string array resource; a missing extra defaults
                // to 0, and getStringArray throws for an id that names no array.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty-string filename turns saving off here; a missing filename with the
                // flag set still calls savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                }
                else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The id and name come from the source playlist, and folder, source, play
                        // mode and repeat mode are copied below, so only the tracks come from the
                        // resources.
                        expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            builder.folder = sourcePlaylist.folder;
                            builder.source = sourcePlaylist.source;
                            builder.playMode = sourcePlaylist.playMode;
                            builder.repeatMode = sourcePlaylist.repeatMode;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The expander may be cancelled from the main thread during build; its result is
                // then dropped and reported as CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // Order here: EXPANDED is stored, the audio service is told, the playlist is
                    // published and broadcast, and only then the optional save runs, which leaves
                    // the stored status at SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is refreshed with the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                // No playlist has been loaded or set yet, so the error carries neither filename
                // nor playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // SAVE writes the static playlist, so the file gets whatever LOAD, EXPAND or
            // setCurrentPlaylist last published.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // nothing to do here; cancelling is handled in onStartCommand
        }
    }


    /**
     * If command is to cancel then stop the IntentService and set cancel flag to different thread action can stop.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent instead of waiting its
        // turn.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy repeating the
            // cancellation checks.
            stopSelf();
        }
        // The cancel intent is still passed on to the superclass, so it is queued and later
        // reaches onHandleIntent, where it has no effect.
        return super.onStartCommand(intent, flags, startId);
    }
}
