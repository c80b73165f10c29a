/*
 * Runs playlist load, expand, save and cancel requests on a worker thread. Progress is kept as a
 * status value, held in a field and also written to a private SharedPreferences table, so other
 * components can poll it through readStatus and the is... helpers. LOAD reads a playlist file,
 * checks its age, keeps the result in the static lastPlaylist and sends a local loaded or
 * not-loaded broadcast. EXPAND needs a playlist already in lastPlaylist: it rebuilds that playlist
 * with tracks from four string-array resources, hands it to AudioService, replaces lastPlaylist
 * and can then save it. SAVE writes lastPlaylist to a file. CANCEL is acted on in onStartCommand,
 * which flags the running load or expansion so that the worker reports a cancelled status.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio165092_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name is built on this prefix, and PREFERENCE_TABLE is derived
     * from it, so changing it renames all of them and moves the stored status to a different
     * table.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev531981.app579990.Radio165092.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use their own prefix, which lacks the Radio165092 segment of ACTION_PREFIX, so
     * callers must use these constants rather than building keys from getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev531981.app579990.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; if the extra is missing,
     * LOAD applies a one-day limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Drops the trailing dot of ACTION_PREFIX; the service and the static readStatus both open
     * this same private table.
     */
    static final String PREFERENCE_TABLE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    private static final String STATUS_PREFERENCE = "STATUS";

    /**
     * Static so the playlist survives between intents and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE act on whatever it holds.
     */
    private static Playlist lastPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread; cancelled is set only by CANCEL and is not reset in this class,
     * so it also applies to later LOAD and EXPAND intents handled by this same instance.
     */
    private volatile boolean cancelled;
    /**
     * Hold the file and builder of the current operation so a cancel can reach them; playlistFile
     * is replaced by each load or save, expander by each expansion.
     */
    private volatile Playlist.PlaylistFile playlistFile = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Mirrors the last value setStatus wrote to preferences; broadcastError and the not-loaded
     * broadcast report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio165092_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Radio165092_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the given filename,
     * without a maximum age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // The LOAD branch of onHandleIntent reads both extras; the 0L age disables the staleness
        // check, whereas leaving the extra out would apply the one-day limit.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio165092_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int before it is widened to long.
     */
    private static final long ONE_DAY_MILLSECS = 24 * 60 * 60 * 1000;
    /**
     * Returns the playlist only when the file loaded, was not cancelled and is young enough;
     * otherwise it returns null and leaves the reason in status (STALE, NOT_FOUND or
     * ERROR_LOADING). A load that ends cancelled and not failed sets no status here, so the caller
     * reports it. The new PlaylistFile is kept in the field so onStartCommand and onDestroy can
     * cancel it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
        {
            try
            {
                // Taken before loading, so the age is measured from the start of the request
                // rather than after a slow read.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed())
                {
                    long age = now - playlistFile.timestamp;
                    // Example: with maxAge 86,400,000 and a file timestamp 90,000,000 ms before
                    // now, age exceeds maxAge and the status becomes STALE; a timestamp later than
                    // now gives a negative age, which is also STALE unless maxAge is zero or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                    {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and stores it in lastPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistFile.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // Caught ahead of IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name is turned back into the enum
     * with valueOf, which matches because writeStatus stores name(). The stored value outlasts
     * this service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(Radio165092_PlaylistManager.PREFERENCE_TABLE, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREFERENCE))
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static void setCurrentPlaylist(Playlist playlist) { lastPlaylist = playlist; }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast carrying the filename; success sets SAVED and then sends the saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the value read by readStatus and the
     * is... helpers stay equal.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        writeStatus(STATUS_PREFERENCE, newStatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after sees the new value; every
     * caller runs on the worker thread, which keeps this blocking write off the main thread.
     */
    private void writeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_TABLE, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which step failed; a null filename or
     * playlist id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() { return lastPlaylist; }

    /**
     * Like the two helpers below, reads the stored status rather than the field, so callers need
     * no service instance; a value written by an earlier run of the service still counts.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) { return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING); }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus plStatus = readStatus(contextWrapper);
        return (plStatus == PlaylistStatus.LOADING || plStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus plStatus = readStatus(contextWrapper);
        return (plStatus == PlaylistStatus.SAVING || plStatus == PlaylistStatus.EXPANDING);
    }

    /*
     * Cancels any load or expansion that is still running.
     */
    @Override
    public void onDestroy()
    {
        // A playlistFile used by a save is left alone; otherwise a pending or running load is
        // marked cancelled directly, and a pending or running expansion is cancelled too.
        if (status != PlaylistStatus.SAVING && playlistFile != null)
            if(playlistFile.isPending() || playlistFile.isRunning())
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

        if (expander != null)
            if(expander.isPending() || expander.isRunning())
                expander.cancel();

        super.onDestroy();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created before any intent is handled, since every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * @param intent the value passed to {@link #startService(android.content.Intent)}.
     *               This may be null if the service is being restarted after its process has gone away, and it had
     *               previously returned anything except {@link #START_STICKY_COMPATIBILITY}.
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) //================================================================== LOAD
            {
                // Set first so isLoadingOrExpanding reports true for the whole load, including the
                // brief path for an empty filename.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is missing.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLSECS);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after the load, so a cancel that arrives mid-load replaces the status
                // loadPlaylist set with CANCELLED_LOADING and drops even a loaded playlist; an
                // expander cancelled earlier in this instance also counts.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Kept before broadcasting so receivers calling getCurrentPlaylist see the
                        // new playlist.
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Reports the status loadPlaylist left, such as STALE or NOT_FOUND, so
                    // receivers can tell why no playlist came back.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, intent.getStringExtra(EXTRA_FILENAME));
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) //======================================================= EXPAND
            {
                // Set before the null check, so isExpanding reports true during the build and
                // briefly even when there is nothing to expand.
                setStatus(PlaylistStatus.EXPANDING);

                if (lastPlaylist != null)
                {
                    Playlist result = null;
                    // Captured up front so the error broadcasts below name the playlist that was
                    // to be expanded.
                    final String playlistID = lastPlaylist.id;
                    // All four extras must name string-array resources; a missing extra yields 0,
                    // which getStringArray rejects with Resources.NotFoundException.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Needs both the flag and a filename that is not empty; a missing filename
                    // still passes this test, and savePlaylist then rejects the null with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A CANCEL that arrived earlier skips the build and reports
                    // CANCELLED_EXPANDING with the playlist id.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylist.id);
                    }
                    else
                    {
                        if (lastPlaylist != null)
                        {
                            Resources resources = this.getResources();
                            if (resources != null)
                            {
                                // The builder keeps the id, name, folder, source and modes of the last
                                // playlist and replaces only its tracks with the resource arrays.
                                expander = new Playlist.PlaylistBuilder(lastPlaylist.id, lastPlaylist.name);
                                if (expander != null)
                                {
                                    String[] files = resources.getStringArray(filesResID);
                                    String[] titles = resources.getStringArray(titlesResID);
                                    String[] descriptions = resources.getStringArray(descriptionsResID);
                                    String[] trackTypes = resources.getStringArray(trackTypesResID);

                                    expander.folder = lastPlaylist.folder;

                                    expander.source = lastPlaylist.source;
                                    expander.playMode = lastPlaylist.playMode;
                                    expander.repeatMode = lastPlaylist.repeatMode;
                                    result = expander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // A cancel that reached the builder while it was building takes precedence
                    // over any result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else
                    {
                        if (result != null)
                        {
                            // Observers see EXPANDED before the broadcast and before any save,
                            // whose SAVING and then SAVED or ERROR_SAVING follow it.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist; lastPlaylist is
                            // replaced with result only after this call.
                            AudioService.onPlaylistExpanded(result);

                            if (result != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before broadcasting, as in LOAD, so receivers read the
                                // expanded playlist through getCurrentPlaylist.
                                lastPlaylist = result;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            if (saveAfterExpanding)
                                savePlaylist(result, filename);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                }
                else //========================================================================== PLAYLIST SAVE NULL
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) //======================================================= SAVE
            {
                // Saves whatever lastPlaylist holds; if nothing has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(lastPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread, so a CANCEL takes effect at once, even while
            // the worker is still busy in onHandleIntent with an earlier intent. stopSelf then
            // asks the system to stop the service, and onDestroy repeats the cancel on anything
            // still pending or running.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        // The base class still queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
