/*
 * Runs playlist work on the worker thread of an IntentService: loading a saved playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving a playlist to
 * a file. Callers start it with one of the ACTION_ intents and its extras. Each outcome is
 * reported back through LocalBroadcastManager with a BROADCAST_ action, plus the status name,
 * filename or playlist id as extras. The loaded or expanded playlist is kept in a static field
 * that other classes reach through getCurrentPlaylist and setCurrentPlaylist, and AudioService is
 * told directly when a playlist is loaded or expanded. Every status change is also committed to
 * private SharedPreferences, so other components can read it through readStatus without a
 * reference to the service.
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

public class Radio165084_PlaylistManager extends IntentService
{
    /**
     * Request actions, all beginning with the prefix returned by getActionPrefix. LOAD, EXPAND and
     * SAVE are handled one at a time in arrival order on the worker thread, while CANCEL takes
     * effect at once in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev531981.app579990.Radio165084.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev531981.app579990.Radio165084.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev531981.app579990.Radio165084.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev531981.app579990.Radio165084.PlaylistManager.action.CANCEL";

    /**
     * Result actions, sent only to local receivers. ERROR carries EXTRA_STATUS, so a receiver can
     * tell a missing name, a cancel and a failed read or write apart.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531981.app579990.Radio165084.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app579990.Radio165084.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531981.app579990.Radio165084.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app579990.Radio165084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev531981.app579990.Radio165084.PlaylistManager.broadcast.ERROR";

    /**
     * Extras read from request intents; EXTRA_FILENAME is also put on result broadcasts. They use
     * a prefix without the Radio165084 part, so the prefix from getActionPrefix does not match
     * them.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extras put on result broadcasts: the name of the status enum and the id of the playlist
     * involved.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Private preferences file that holds the last status under the key STATUS.
     */
    private static final String PREFERENCES_FILENAME = "com.mivorio.dev531981.app579990.Radio165084.PlaylistManager";

    /**
     * The volatile fields are written on the main thread in onStartCommand and onDestroy and read
     * on the worker thread, so changes made on one thread are seen by the other.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Playlist most recently loaded, expanded or set from outside; EXPAND and SAVE act on it. It
     * is static so it outlives this instance, which an IntentService stops once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;

    public Radio165084_PlaylistManager()
    {
        // The name is given to the worker thread.
        super("Radio165084_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which turns off the staleness check in
     * loadPlaylist, so any readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio165084_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Fetched once; every broadcast helper relies on it being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is pending or running is cancelled unless the status is SAVING, so
        // destroying the service does not cancel a save in progress; the builder is cancelled in
        // every case.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
            {
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The intent may be null; nothing is done then.
        if (intent == null)
            return;

        final String actionText = intent.getAction();

        if (ACTION_LOAD.equals(actionText))
        {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 86400000 ms, one day; createLoadIntent always passes
            // 0 instead.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Returns null when the file is stale, missing or unreadable, or when the load was
            // cancelled; the status says which.
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // This check comes after the load returns because a cancel only sets flags from the
            // main thread. Any cancel seen here, even one aimed at the builder, turns the result
            // into CANCELLED_LOADING.
            if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null)
            {
                if (playlist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static copy is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    Radio165084_PlaylistManager.currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            }
            else {
                // Reached for a stale, missing or unreadable file. The status name lets receivers
                // tell these apart, for example STALE for a file older than the limit.
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            }
        }
        else if (ACTION_EXPAND.equals(actionText))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            String playlistId = null;
            // Read once into a local, so the whole expansion works on one playlist even if
            // setCurrentPlaylist replaces it meanwhile.
            Playlist currentPlaylist = Radio165084_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            playlistId = currentPlaylist.id;
            // Each id names a string-array resource; the four arrays are passed to addTracks in
            // this order.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a filename. An empty name turns saving off here. A
            // missing name passes this check and is rejected later in savePlaylist with
            // ERROR_SAVING.
            boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // A cancel that arrived before this point skips the build, so no playlist is produced.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
            }
            else if (currentPlaylist != null) {
                Resources resources = this.getResources();

                if (resources != null) {
                    // The builder starts from the current playlist's id and name and then copies
                    // its folder, source, play mode and repeat mode, so only the track list comes
                    // from the resources.
                    playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id,  currentPlaylist.name);
                    if (playlistExpander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder expander = playlistExpander;
                        expander.folder = currentPlaylist.folder;
                        expander.source = currentPlaylist.source;
                        expander.playMode = currentPlaylist.playMode;
                        expander.repeatMode = currentPlaylist.repeatMode;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // The builder can be cancelled from the main thread while addTracks or build runs.
            // That result is then dropped and reported as CANCELLED_EXPANDING with the old
            // playlist id.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the newly built playlist.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Radio165084_PlaylistManager.currentPlaylist = playlist;
                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(playlistExpandedIntent);
                }

                // The save runs in this same worker call after the EXPANDED broadcast, so
                // receivers see the expansion before SAVED or ERROR.
                if (save)
                {
                    savePlaylist(playlist, filename);
                    return;
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        }
        else if (ACTION_SAVE.equals(actionText))
        {
            // SAVE writes whichever playlist is current; if none has been loaded, expanded or set,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
            return;
        }
        else if (ACTION_CANCEL.equals(actionText))
        {
            // Nothing to do here as the cancel case is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before super queues the intent for onHandleIntent, so a cancel
        // can reach work already running on the worker thread.
        if (intent != null)
        {
            final String actionText = intent.getAction();
            if (ACTION_CANCEL.equals(actionText))
            {
                // The flag stays set for the life of this service instance, so requests still
                // queued behind the cancel also see it.
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // stopSelf asks the service to stop; onDestroy then cancels any loader or builder
                // that is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist.PlaylistFile playlistFile = null;

        // Stored in the field before use, so onStartCommand and onDestroy can cancel this load
        // from the main thread.
        playlistLoader = new Playlist.PlaylistFile();
        playlistFile = playlistLoader;

        try
        {
            if (playlistFile != null)
            {
                // The time is taken before reading, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // A cancelled load returns null without changing the status; the caller sees the
                // cancel and reports CANCELLED_LOADING.
                if (playlistFile.isCancelled() || playlistFile.isFailed())
                {
                    if (playlistFile.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms before now,
                // the age of 90000000 is over the limit and the status becomes STALE. A stamp
                // later than now gives a negative age, which is also STALE. With maxAgeMillis 0
                // the check is skipped.
                long age = now - playlistFile.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    Playlist playlist = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // This catch must stay ahead of the IOException one, because FileNotFoundException is
            // a subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with a writer built around the playlist; onDestroy leaves it
        // running while the status is SAVING.
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader == null)
        {
            return;
        }

        try
        {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers why, for example ERROR_LOADING for an empty
        // filename or CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());

        // Filename and playlist id are added only when known, so receivers must allow either one
        // to be absent.
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field serves this instance's broadcasts, and the stored copy serves readStatus in
        // other components.
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        if (sharedPreferences == null)
        {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null)
        {
            return;
        }

        editor.putString(key, status.name());
        // commit writes synchronously on the calling thread, so the stored status is current as
        // soon as setStatus returns.
        editor.commit();
    }


    /**
     * Lets other classes install a playlist that later EXPAND and SAVE requests will use.
     */
    static void setCurrentPlaylist(Playlist origPlaylist)
    {
        Radio165084_PlaylistManager.currentPlaylist = origPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return Radio165084_PlaylistManager.currentPlaylist;
    }

    public static String getActionPrefix()
    {
        // Shared by the ACTION_ and BROADCAST_ constants, but not by the EXTRA_ ones.
        return "com.mivorio.dev531981.app579990.Radio165084.PlaylistManager.";
    }

    /**
     * These checks read the stored status, so they work without binding to the service. They
     * reflect only the last status written, which stays until a later request changes it.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
        {
            // With no stored value the result is UNKNOWN; otherwise the stored string is turned
            // back into the enum by name.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
}
