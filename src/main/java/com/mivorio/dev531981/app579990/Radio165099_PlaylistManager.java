/*
 * IntentService that loads, expands and saves a playlist on its single worker thread and reports
 * each outcome through local broadcasts. onHandleIntent dispatches on the action: load reads a
 * file through Playlist.PlaylistFile and rejects it when it is older than the allowed age, expand
 * rebuilds the current playlist from four string-array resources with Playlist.PlaylistBuilder,
 * and save writes the current playlist out. The result lives in a static field read through
 * getCurrentPlaylist, so expand and save depend on an earlier successful load or a
 * setCurrentPlaylist call. Each load, expand and save records a PlaylistStatus both in a field and
 * in shared preferences, where static helpers let other components read it. Cancel is acted on in
 * onStartCommand on the main thread, which flags the running loader or builder through volatile
 * fields.
 */
package com.mivorio.dev531981.app579990;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * EVENTS are broadcast via an intent with an action specific to the event. Events made available
 * to receivers are:
 * 
 * PlaylistManager.broadcast.PLAYLIST_LOADED                    - file name, playlist id
 * PlaylistManager.broadcast.PLAYLIST_EXPANDED                  - playlist id
 * PlaylistManager.broadcast.PLAYLIST_NOT_LOADED                - status, file name
 * PlaylistManager.broadcast.PLAYLIST_SAVED                     - file name
 * PlaylistManager.broadcast.ERROR                              - status, file name, playlist id
 */

public class Radio165099_PlaylistManager extends IntentService {

    // ACTION determines the nature of the requested use of the service
    public static final String ACTION_LOAD
            = "com.mivorio.dev531981.app579990.Radio165099.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND
            = "com.mivorio.dev531981.app579990.Radio165099.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE
            = "com.mivorio.dev531981.app579990.Radio165099.PlaylistManager.action.SAVE";
    /**
     * Unlike the other actions, cancel takes effect in onStartCommand as soon as it is delivered;
     * onHandleIntent later receives the same intent from its queue and does nothing with it.
     */
    public static final String ACTION_CANCEL
            = "com.mivorio.dev531981.app579990.Radio165099.PlaylistManager.action.CANCEL";

    // EXTRAS passed with the requested actions
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME";
    /**
     * The four *_RES_ID extras carry string-array resource ids and are read only by expand, which
     * hands the arrays to addTracks in the order files, titles, descriptions, track types.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean read only by expand; it takes effect only when EXTRA_FILENAME is not the empty
     * string, and the expanded playlist is then written to that file.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Long, in milliseconds; when the extra is absent a load allows 24 hours, and a value of 0 or
     * less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev531981.app579990.Radio165099" +
                    ".PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev531981.app579990.Radio165099" +
                    ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev531981.app579990.Radio165099" +
                    ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev531981.app579990.Radio165099" +
                    ".PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
            "com.mivorio.dev531981.app579990.Radio165099" +
                    ".PlaylistManager.broadcast.ERROR";


    /**
     * Carries PlaylistStatus.name() on error and not-loaded broadcasts, so PlaylistStatus.valueOf
     * turns it back into the constant.
     */
    public static final String EXTRA_STATUS =
            "com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS";

    // EXTRA_PLAYLIST_ID is sent on broadcasts to identify the playlist generated/loaded/expanded
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev531981.app579990.PlaylistManager.extra.PLAYLIST_ID";


    /**
     * Matches the start of every ACTION_ and BROADCAST_ string above, so a receiver can test an
     * action with startsWith; the EXTRA_ keys use a shorter prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev531981.app579990.Radio165099.PlaylistManager.";
    }

    /**
     * Preference key under which putStatus stores the status name and readStatus looks it up.
     */
    private static final String KEY_STATUS = "STATUS";

    // =============================================================================================
    //
    // INSTANCE VARIABLES
    //
    // =============================================================================================

    private volatile PlaylistStatus status;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; once set it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Builder of the expansion in progress, kept in a field so onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * PlaylistFile of the latest load or save, shared with onStartCommand and onDestroy so they
     * can set its state to CANCELLED.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Set in onCreate; broadcasts sent through it reach only receivers registered with
     * LocalBroadcastManager in this process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // =============================================================================================
    //
    //  STATUS
    //
    // =============================================================================================

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        // Reads the persisted status rather than the instance field, so any component holding a
        // Context can ask without a reference to the running service.
        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.SAVING == status)
                || (PlaylistStatus.EXPANDING == status);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.LOADING == status)
                || (PlaylistStatus.EXPANDING == status);
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.EXPANDING == status);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Must stay equal to the name used in putStatus, or reads and writes would go to different
        // preference files.
        String prefsName = "com.mivorio.dev531981.app579990.Radio165099.PlaylistManager";
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                prefsName,
                Context.MODE_PRIVATE);

        if (null != prefs) {
            String key = KEY_STATUS;
            if (prefs.contains(key)) {
                String s = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    /**
     * Builds an explicit intent for this service; the max age of 0 sent with it turns the age
     * check off, so a file of any age is accepted.
     */
    static Intent createLoadIntent(
            Context context,
            String fileName
    ) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio165099_PlaylistManager.class);
        intent.putExtra(Radio165099_PlaylistManager.EXTRA_FILENAME,fileName);
        intent.putExtra(Radio165099_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,0L);

        return intent;
    }

    /**
     * Updates both the field that broadcastError and the not-loaded broadcast read for
     * EXTRA_STATUS and the persisted copy read by readStatus, so callers set the status before
     * broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        String prefsName = "com.mivorio.dev531981.app579990.Radio165099.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(
                prefsName,
                Context.MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }
    
    

    // =============================================================================================
    //
    //  CONSTRUCTION, BINDING and LIFECYCLE
    //
    // =============================================================================================


    public Radio165099_PlaylistManager() {
        // Names the worker thread on which IntentService runs each queued intent, one after
        // another.
        super("Radio165099_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops work through the shared loader and expander fields, which the worker thread checks
     * after its steps; the loader is left alone while SAVING because savePlaylist reuses that
     * field for the write.
     */
    @Override
    public void onDestroy() {
        // Stop any file work or expansion that is still in progress.
        if (PlaylistStatus.SAVING != status
            && loader != null
            && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so it is ignored.
        if (null == intent) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = "";
            // Default age limit of 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the intent
            // has no EXTRA_MAX_AGE_MILLISECS.
            long maxAge = 24 * 60 * 60 * 1000;

            filename = intent.getStringExtra(EXTRA_FILENAME);
            maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,maxAge);
            // A missing or empty name fails at once with ERROR_LOADING; for a null name the error
            // broadcast carries no EXTRA_FILENAME.
            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,null);
                return;
            }

            // LOAD timed out?
            // ======================================================================================
            /**
             * The intent can send EXTRA_MAX_AGE_MILLISECS = 0 to prevent timeout behaviour.
             */

            Playlist loadedPlaylist = loadPlaylist(
                    filename, maxAge);

            /**
             * Exit early if loading was cancelled.
             */
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled()))
            {
                // Checked before the null test so that a cancelled read, which returns null with
                // status still LOADING, is reported as CANCELLED_LOADING rather than as not
                // loaded.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename,null);
                return;
            }
            // Null covers NOT_FOUND, STALE and ERROR_LOADING, which also stands for a read the
            // loader reports as failed. Receivers tell these apart by EXTRA_STATUS.
            if (null == loadedPlaylist) {
                // ====================================================================================
                // Load failed
                // ====================================================================================

                Intent notloadedIntent = new Intent();
                // The status set inside loadPlaylist is what goes out here; for example a file 25
                // hours old under the default limit arrives with EXTRA_STATUS STALE.
                notloadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notloadedIntent.putExtra(EXTRA_STATUS, status.name());
                notloadedIntent.putExtra(EXTRA_FILENAME,filename);
                broadcastManager.sendBroadcast(notloadedIntent);
                return;
            }

            // ====================================================================================
            // Load succeeded
            // ====================================================================================

            if (null != loadedPlaylist) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast, so receivers calling
                // getCurrentPlaylist see the new one.
                setCurrentPlaylist(loadedPlaylist);
                loadedIntent.putExtra(EXTRA_FILENAME,filename);
                // Only the id travels in the intent; the Playlist object itself is read through
                // getCurrentPlaylist.
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                broadcastManager.sendBroadcast(loadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expand needs a current playlist from an earlier load or setCurrentPlaylist; without
            // one it ends with ERROR_EXPANDING and an error broadcast that has neither file name
            // nor id.
            setStatus(PlaylistStatus.EXPANDING);
            String fileName = "";
            boolean saveAfterExpanding = false;

            Playlist loadedPlaylist = getCurrentPlaylist();
            if (null == loadedPlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,null);
                return;
            }
            // Id attached to the later error broadcasts of this expansion.
            String loadedPlaylistId = loadedPlaylist.id;

            // Each id defaults to 0, which is not a valid resource id, so callers must pass all
            // four; getStringArray throws Resources.NotFoundException for an id it cannot find.
            int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null file name also passes this test; with the flag set, saving then fails inside
            // savePlaylist with ERROR_SAVING and an error broadcast.
            if (
                        !("".equals(fileName))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false)) {
                saveAfterExpanding = true;
            }

            Playlist expandedPlaylist = null;

            // A cancel delivered before building starts skips the builder and the resource reads
            // entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null,loadedPlaylist.id);
            } else {
                Resources resources = getResources();

                if (null != resources) {

                    expander = new Playlist.PlaylistBuilder(
                            loadedPlaylist.id,
                            loadedPlaylist.name);

                    if (null != expander) {
                        // The builder is already stored in the field, so a cancel arriving during
                        // these reads or during addTracks can reach it.
                        String[] tracksArray = resources.getStringArray (tracksResId);
                        String[] titlesArray = resources.getStringArray (titlesResId);
                        String[] descriptionsArray = resources.getStringArray (descriptionsResId);
                        String[] trackTypesArray = resources.getStringArray (trackTypesResId);

                        // The folder, source and modes are carried over so the expanded playlist keeps them.
                        expander.folder = loadedPlaylist.folder;
                        expander.source = loadedPlaylist.source;
                        expander.playMode = loadedPlaylist.playMode;
                        expander.repeatMode = loadedPlaylist.repeatMode;

                        expandedPlaylist = expander
                                .addTracks(tracksArray, titlesArray, descriptionsArray, trackTypesArray)
                                .build();
                    }
                }
            }


            // The expander may have been cancelled while it was building the playlist.
            if (null != expander && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null,loadedPlaylistId);
                return;
            }

            if (null != expandedPlaylist) {
                // Set before the broadcast so a receiver calling readStatus sees EXPANDED.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist, before the static field
                // is replaced by the expanded one.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (null != expandedPlaylist) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before sending, so a receiver of PLAYLIST_EXPANDED reads the
                    // expanded playlist from getCurrentPlaylist.
                    setCurrentPlaylist(expandedPlaylist);
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }

                if (saveAfterExpanding) {
                    // Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED first
                    // and PLAYLIST_SAVED or an error afterwards, while the status moves on from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,loadedPlaylistId);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever getCurrentPlaylist holds; a null playlist or a missing name ends with
            // ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers call setStatus first; a null argument
     * leaves its extra out, and receivers then get null from getStringExtra.
     */
    private void broadcastError(String fileName,String playlistId) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(BROADCAST_ERROR);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra(EXTRA_STATUS, status.name());
        if(null != fileName) {
            sendIntent.putExtra(EXTRA_FILENAME, fileName);
        }

        if(null != playlistId) {
            sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(sendIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(sendIntent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
     * still running on the worker instead of waiting behind it; every intent, cancel included, is
     * still passed to super and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (null != expander) {
                    expander.cancel();
                }

                // onDestroy, which follows the stop, checks the same loader and expander fields
                // again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // =============================================================================================
    //
    // LOAD PLAYLIST
    //
    // =============================================================================================

    private Playlist loadPlaylist(final String fileName, final long timeout) {
        // Gives back a playlist only when the read succeeded and its age is within the limit;
        // every other outcome returns null, leaving the reason in the status.
        Playlist loadedPlaylist = null;

        // Read saved file
        // ===================================

        loader = new Playlist.PlaylistFile();

        if (null != loader) {
            try {
                // Taken before the read starts. Example: timeout 86,400,000 and a timestamp
                // 90,000,000 ms before now give loadAge 90,000,000 > timeout, so STALE; a
                // timestamp ahead of now gives a negative age, also STALE unless the timeout is 0
                // or less.
                long now = System.currentTimeMillis();
                // The loader field is assigned before this call, so onStartCommand and onDestroy
                // can mark the read cancelled while it runs.
                loader.load(this, fileName);
                if (!loader.isCancelled()) {
                    // When the read is cancelled, null is returned and status is left unchanged;
                    // a failed read sets ERROR_LOADING.
                    if (!loader.isFailed()) {
                        long loadAge = now - loader.timestamp;
                        if (timeout <= 0
                                || (loadAge >= 0 && loadAge <= timeout)) {
                            // ======================================================================
                            // Load complete and up to date
                            // ======================================================================
                            loadedPlaylist = loader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told here, before the caller stores the playlist in
                            // the static field and sends PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(loadedPlaylist);

                        } else {
                            // ======================================================================
                            // Load complete, file too old
                            // ======================================================================
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException ex) {
                // ===========================================================================
                // Load failed, NOT FOUND
                // ===========================================================================
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                // ===========================================================================
                // Load failed on another error when trying to read it
                // ===========================================================================
                ex.printStackTrace();
                // FileNotFoundException is caught first; as a subclass of IOException it would
                // otherwise land here as ERROR_LOADING instead of NOT_FOUND.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Static, so the playlist outlives each service instance and is shared with any class in the
     * package; null until a load or setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * In this class it is written from the worker thread after a successful load or expansion.
     */
    private static Playlist loadedPlaylist;





    // =============================================================================================
    //
    //  SAVE PLAYLIST
    //
    // =============================================================================================

    private void savePlaylist(Playlist playlist, String fileName) {
        // Rejects a null playlist or a null or empty name before any file is touched.
        if (null == playlist || null == fileName || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName,null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        try
        {
            // Reuses the loader field, which is what keeps onDestroy from marking it cancelled
            // while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);

            if (null == loader) {
                return;
            }

            loader.save(this,fileName);

            // SAVED and the saved broadcast follow only a save that returned without an
            // IOException.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
           broadcastError(fileName,null);
        }

    }
}
