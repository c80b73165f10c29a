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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background thread.
 * Can be started with actions {@link #ACTION_LOAD_PLAYLIST}, {@link #ACTION_EXPAND_PLAYLIST},
 * {@link #ACTION_SAVE_PLAYLIST} or {@link #ACTION_CANCEL}.
 * <p>
 * The status of the last load, expand or save is persisted in shared preferences and can be queried
 * using {@link #readStatus(ContextWrapper)}, {@link #isLoadingOrExpanding(ContextWrapper)},
 * {@link #isExpanding(ContextWrapper)} or {@link #isSavingOrExpanding(ContextWrapper)}.
 * <p>
 * Results are sent as local broadcasts: {@link #BROADCAST_PLAYLIST_LOADED},
 * {@link #BROADCAST_PLAYLIST_NOT_LOADED}, {@link #BROADCAST_PLAYLIST_EXPANDED},
 * {@link #BROADCAST_PLAYLIST_SAVED} or {@link #BROADCAST_PLAYLIST_ERROR}, carrying
 * {@link #EXTRA_FILENAME}, {@link #EXTRA_PLAYLIST_ID} or {@link #EXTRA_STATUS} where available.
 */
public class Radio165086_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev531981.app579990.Radio165086.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev531981.app579990.Radio165086.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev531981.app579990.Radio165086.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev531981.app579990.Radio165086.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531981.app579990.Radio165086.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app579990.Radio165086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531981.app579990.Radio165086.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app579990.Radio165086.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev531981.app579990.Radio165086.PlaylistManager.broadcast.ERROR";
    /**
     * 86,400,000 ms is 24 hours; a load intent without EXTRA_MAX_AGE_MILLISECS treats files older
     * than this as stale.
     */
    public static final long DEFAULT_MAX_AGE_IN_MILLIS = 86400000L;
    public static final String EXTRA_STATUS = "com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Status is stored under this name so callers in other components can read it through
     * readStatus() without binding to the service.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev531981.app579990.Radio165086.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand() on the main thread and read by onHandleIntent() on the worker
     * thread, so it is volatile.
     */
    private volatile boolean cancelled;
    // Keep track of playlist loading or saving, so we can cancel it
    private volatile Playlist.PlaylistFile playlistIo;
    // Keep track of a playlist being expanded, so we can cancel that
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * The in-memory copy of the last status written by setStatus(); broadcastError() and the
     * not-loaded broadcast send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist most recently loaded or expanded, shared by all instances of this service
    private static Playlist currentPlaylist;

    /**
     * The worker thread is named after the class; IntentService handles one intent at a time, in
     * the order received.
     */
    public Radio165086_PlaylistManager() {
        super("Radio165086_PlaylistManager");
    }

    /**
     * Creates an intent that starts the service to load a playlist from a local file,
     * regardless of the file's age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio165086_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist(), so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a local playlist.
     * Returns null if the file is stale, missing, unreadable or the loading was stopped.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        // Stored in a field before loading starts, so a cancel request or onDestroy() can mark
        // this load as cancelled while it runs.
        playlistIo = new Playlist.PlaylistFile();
        if (playlistIo != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before the load, so a long load does not add to the file's
                // age.
                long now = System.currentTimeMillis();
                playlistIo.load(this, filename);

                // A cancelled load returns null without setting a status and the caller reports
                // the cancel; a failed load sets ERROR_LOADING and the caller sends a not-loaded
                // broadcast.
                if (playlistIo.isCancelled()) {
                    return null;
                }
                if (playlistIo.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // With a positive max age, a file that is too old or dated in the future is stale
                if (0 < maxAgeInMillis) {
                    // Example: with a max age of 86,400,000 and a file modified 90,000,000 ms ago,
                    // delta is larger than the max age and the status becomes STALE. A negative
                    // delta means a modification time later than now, which is also treated as
                    // stale.
                    long delta = (now - playlistIo.timestamp);
                    if (delta < 0 || delta > maxAgeInMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                Playlist playlist = playlistIo.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller publishes the playlist as current and
                // sends its broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException fnf) {
                // A missing file gets its own status, so callers can tell it apart from a read
                // error.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only reached from the catch blocks; every successful or early-return path has
            // already returned.
            setStatus(errorStatus);
        }
        return null;
    }

    /**
     * Read last status of the playlist manager from the shared preferences.  Callers can
     * use this to determine if a background load or save or expand has finished or failed
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((null != preferences) && preferences.contains(PREF_STATUS)) {
            // valueOf() throws if the stored string is not a PlaylistStatus name, so writeStatus()
            // must store enum names only.
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // This string ends with a dot and so differs from PREFERENCES_NAME, the name used to read
        // and write the status.
        return "com.mivorio.dev531981.app579990.Radio165086.PlaylistManager.";
    }

    /**
     * Replaces the playlist shared by all instances. The field is static and not volatile, so the
     * worker thread may not see a value set from another thread right away.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio165086_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty playlist or filename fails right away with ERROR_SAVING and an error
        // broadcast; no file is touched.
        if ((null == playlist) || (null == filename) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the field so onDestroy() can see the save; onDestroy() does not cancel while
        // the status is SAVING.
        playlistIo = new Playlist.PlaylistFile(playlist);
        if (null == playlistIo) {
            return;
        }
        try {
            playlistIo.save(this, filename);
            // The status is written before the broadcast, so a receiver that calls readStatus()
            // already sees SAVED.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory and persisted status in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void writeStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (null != preferences) {
            SharedPreferences.Editor edit = preferences.edit();
            if (null != edit) {
                edit.putString(name, status.name());
                // commit() writes synchronously, so the status is on disk before any broadcast
                // that follows it.
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status, so callers must call setStatus() before broadcastError() for
        // the extra to describe this failure.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != id) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Return the most recently loaded or expanded Playlist object.
     *
     * @return Playlist object, or null if none has been set
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return true if the last persisted status is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == readStatus(context));
    }

    /**
     * @return true if the last persisted status is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading, because an expand may end with a save.
        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    /**
     * @return true if the last persisted status is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, because an expand may end with a save when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast goes through this
        // manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //If this is still saving a file, let it.  If loading or expanding, cancel it
        if ((PlaylistStatus.SAVING != status)
                && (null != playlistIo) && (playlistIo.isPending() || playlistIo.isRunning())) {
            // Setting the state only marks the load as cancelled; the load itself must check
            // isCancelled() for it to stop.
            playlistIo.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, files older than one day are treated as stale.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_IN_MILLIS);

            // If nothing to load, show error and exit
            if ((null == filename) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // The cancel checks come before the null check, so a cancelled load is reported as
            // CANCELLED_LOADING rather than as NOT_LOADED.
            if (cancelled || ((null != playlistIo) && playlistIo.isCancelled())
                    || ((null != expander) && expander.isCancelled())
                    ) {
                //If loading was cancelled, handle it here
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (null != playlist) {
                //Playlist loaded, broadcast update to client
                if (null != playlist) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast, so receivers can read it
                    // with getCurrentPlaylist().
                    Radio165086_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                //Playlist load did not succeed (playlist is null)
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist(), so receivers
                // can tell why the load failed.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expand currently-loaded playlist
            final Playlist current = currentPlaylist;
            if (null == current) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String logicalName = current.id;

            // A missing resource-id extra gives 0, which getStringArray() rejects with
            // Resources.NotFoundException; all four ids are required.
            int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int tracks = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check; savePlaylist() then rejects it with ERROR_SAVING.
            boolean save = (!"".equals(filename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;

            if (cancelled) {
                //If cancelled was set at this point, don't expand or save
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
            } else if (null != current) {
                Resources res = getResources();
                if (null != res) {
                    // Stored in the field before building, so onStartCommand() and onDestroy() can
                    // cancel the expand.
                    expander = new Playlist.PlaylistBuilder(current.id, current.name);
                    if (expander != null) {
                        String[] fileNames = res.getStringArray(files);
                        String[] titleStrings = res.getStringArray(titles);
                        String[] descriptionStrings = res.getStringArray(descriptions);
                        String[] trackTypes = res.getStringArray(tracks);
                        Playlist.PlaylistBuilder builder = expander;
                        // The expanded playlist keeps the folder, source, play mode and repeat mode of the
                        // current one.
                        builder.folder = current.folder;
                        builder.source = current.source;
                        builder.playMode = current.playMode;
                        builder.repeatMode = current.repeatMode;
                        playlist = builder.addTracks(fileNames, titleStrings, descriptionStrings, trackTypes).build();
                    }
                }
            }

            // If expand was cancelled, show error and exit
            if ((null != expander) && expander.isCancelled()) {
                //If expansion was cancelled, handle it here
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // logicalName is the id of the playlist that was current when the expand began.
                broadcastError(null, logicalName);
                return;
            }

            // If playlist not expanded, show error and exit
            if (null == playlist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, logicalName);
                return;
            }

            // Successful: Broadcast update to anyone
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService is passed the expanded playlist that becomes current.
            AudioService.onPlaylistExpanded(playlist);
            if (null != playlist) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist becomes current before the broadcast, so receivers read
                // the new one.
                Radio165086_PlaylistManager.currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            // The save runs after the expanded broadcast, so SAVING and then SAVED or ERROR_SAVING
            // replace EXPANDED as the persisted status.
            if (save) {
                savePlaylist(playlist, filename);
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // Persisted before the argument checks in savePlaylist(), which also sets SAVING.
            setStatus(PlaylistStatus.SAVING);

            //Save the current playlist
            Playlist current = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(current, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancel requests are handled in onStartCommand(); nothing to do here
        }
    }

    /**
     * Runs on the main thread, so a cancel request takes effect while a load, expand or save
     * is still running in onHandleIntent().  Other requests are passed through to onHandleIntent().
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A restarted service may be given a null intent, so the action is read with a null check.
        final String action = intent != null ? intent.getAction() : null;
        if (null != intent && ACTION_CANCEL.equals(action)) {
            // Cancels only the work that is running now, through the fields; the flag stays set
            // for this service instance and causes the cancel branches in later load and expand
            // requests.
            cancelled = true;
            if (null != playlistIo) {
                playlistIo.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // The cancel intent is still passed to super below, so it is queued and reaches
            // onHandleIntent() as a no-op.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
