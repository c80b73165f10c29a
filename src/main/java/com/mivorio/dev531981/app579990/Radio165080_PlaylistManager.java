/*
 * Runs playlist jobs in the background: it loads a saved playlist from a cache file, builds an
 * expanded playlist from string-array resources, and saves a playlist to a file. Each outcome is
 * reported as a local broadcast. Each status change is stored both in a field and in
 * SharedPreferences, so the static query methods can read it without a service instance. The
 * static currentPlaylist links the jobs: a load or an expansion sets it, and expand and save read
 * it. A cancel intent is acted on in onStartCommand on the main thread, where it sets volatile
 * flags that the worker thread checks.
 */
package com.mivorio.dev531981.app579990;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio165080_PlaylistManager extends IntentService
{
    /**
     * Intent actions that pick the job in onHandleIntent; CANCEL is also checked in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev531981.app579990.Radio165080.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev531981.app579990.Radio165080.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev531981.app579990.Radio165080.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev531981.app579990.Radio165080.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev531981.app579990.Radio165080.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531981.app579990.Radio165080.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app579990.Radio165080.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app579990.Radio165080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531981.app579990.Radio165080.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Returned by getActionPrefix; it ends with a dot, so a name can be appended to it directly.
     */
    private static final String EXTRA_PREFERENCES_NAME = "com.mivorio.dev531981.app579990.Radio165080.PlaylistManager.";

    /**
     * SharedPreferences file holding the persisted status; persistStatus writes it and readStatus
     * reads it.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev531981.app579990.Radio165080.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance; load and expand replace it, and expand and
     * save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set to true by a cancel intent on the main thread; the load and expand branches check it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * The latest file loader, used for both loading and saving; the main thread cancels it by
     * setting its state to CANCELLED.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    
    public Radio165080_PlaylistManager() 
    {
        // The name given to the worker thread that runs onHandleIntent.
        super("Radio165080_PlaylistManager");
    }
    
    
    /*
     * Build an Intent to load the saved playlist.
     * 
     * The maximum age is set to 0, so the saved playlist is always used
     * regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // The explicit component means only this service receives the intent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio165080_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check, because loadPlaylist tests for staleness
        // only when the limit is above 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    
    /*
     * Load the playlist from the cache.
     * Return the loaded playlist, or null if the cache is empty or is stale, 
     * or if an error occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Stays null on every failure path, which tells onHandleIntent to send NOT_LOADED.
        Playlist playlist = null;

        try
        {
            // Read the playlist file from the cache
            loader = new Playlist.PlaylistFile();
            
            if (loader == null)
                return playlist;
            
            // The age is measured from the moment the load starts, not from when it ends.
            long start = System.currentTimeMillis();
            loader.load(this, filename);
            
            // If the loader was cancelled or failed then return; a failed one sets ERROR_LOADING
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
                
            long age = start - loader.timestamp;
            
            // If the loaded playlist is too old, then return null
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
            {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
                
            // The saved playlist is fresh, so restore it
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
                
            // The audio service gets the playlist before onHandleIntent broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            // A missing cache file gives NOT_FOUND, not ERROR_LOADING, so receivers can tell the
            // two cases apart.
            setStatus(PlaylistStatus.NOT_FOUND); 
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }
    
    
    /*
     * Return the status of the last service method called
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
         
        SharedPreferences prefs = 
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            String statusS = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored string comes from name() in persistStatus, so it matches an enum
            // constant; any other string would make valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(statusS);
        }
        
        return status;
    }
    
    
    public static String getActionPrefix()
    {
        return EXTRA_PREFERENCES_NAME;
    }
    
    
    /*
     * Set the currently loaded playlist
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Stores the reference as given, and the next load or expansion overwrites it.
        currentPlaylist = playlist;
    }


    /**
     * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING is set first, so isSavingOrExpanding reports it and onDestroy leaves the
            // loader running.
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces any loader left from an earlier load, so onDestroy and a cancel now act on
            // this save.
            loader = new Playlist.PlaylistFile(playlist);
            
            if (loader == null)
                return;
            
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                broadcastPlaylistSaved(filename);
                
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        // Reached on bad input or after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Persist service status in SharedPreferences and
     * set status variable 
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        // The stored value stays after the service ends, so the static queries return the last
        // status written, even if that was a running state.
        persistStatus(PREF_STATUS, newStatus);
    }


    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // broadcaster is set in onCreate, which always runs before any intent is handled.
        broadcaster.sendBroadcast(intent);
    }


    private void persistStatus(String key, PlaylistStatus newStatus)
    {
        SharedPreferences prefs = 
            getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it.
                editor.commit();
            }
        }
    }


    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, which tells receivers the reason for the
        // failure.
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
                
        broadcaster.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**
     * Reads the persisted status, so it works from any component, even with no running service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) ==  PlaylistStatus.EXPANDING;
    }
    
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status ==  PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status ==  PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here because the broadcast helpers use it on every path.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // The loader is not cancelled while a playlist is being saved
        if (status != PlaylistStatus.SAVING && loader != null)
            if ((loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;  
        
        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        
        super.onDestroy();
    }


    /*
     * Handle the load, expand or save intents
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService runs this on one worker thread, handling one intent at a time in arrival
        // order.
        if (intent != null)
        {
            final String action = intent.getAction();
            Playlist playlist = null;
            
            
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max age extra the limit defaults to one day; createLoadIntent passes 0 to
                // turn the check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                // A null or empty filename fails at once with ERROR_LOADING, before any file
                // access.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                
                // If the load was cancelled, then return, otherwise broadcast the outcome
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                    	Intent broadcastIntent = new Intent();
                    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so a receiver that calls getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = playlist;
                    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    	broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // The status extra holds the reason set by loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so the expansion keeps using one source, even if
                // setCurrentPlaylist replaces the static during the job.
                final Playlist sourcePlaylist = currentPlaylist;
                
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                final String playlistID = sourcePlaylist.id;
                // Callers must supply all four resource ids; the default of 0 is not a valid
                // resource, and getStringArray would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check if the flag is set, but savePlaylist then
                // rejects it with ERROR_SAVING.
                boolean saveFileAfterLoading = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // Expand the tracks using the resources provided
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                }
                else if (sourcePlaylist != null)
                {
                    Resources resources = getResources();
                    
                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
            
                        if (expander != null)
                        {
                            // The four arrays are passed together to addTracks in this order:
                            // files, titles, descriptions, track types.
                            String[] filesString = resources.getStringArray(filesResId);
                            String[] titlesString = resources.getStringArray(titlesResId);
                            String[] descriptionsString = resources.getStringArray(descriptionsResId);
                            String[] trackTypesString = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder playlistExpander = expander;
                            // The folder, source, play mode and repeat mode carry over so playback
                            // goes on as the source playlist was set up.
                            playlistExpander.folder = sourcePlaylist.folder;
                            playlistExpander.source = sourcePlaylist.source;
                            playlistExpander.playMode = sourcePlaylist.playMode;
                            playlistExpander.repeatMode = sourcePlaylist.repeatMode;
                            playlist = playlistExpander.addTracks(filesString, titlesString, descriptionsString, trackTypesString).build();
                        }
                    }
                }
                
                // A cancel that arrives while tracks are being built is reported as
                // CANCELLED_EXPANDING, whatever build returned.
                if ((expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                }
                else if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service receives the expanded playlist, which also
                    // becomes current and is broadcast.
                    AudioService.onPlaylistExpanded(playlist);
                    
                    if (playlist != null)
                    {
                    	Intent broadcastIntent = new Intent();
                    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    	broadcaster.sendBroadcast(broadcastIntent);
                    }
        
                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveFileAfterLoading)
                        savePlaylist(playlist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set again inside savePlaylist; a null currentPlaylist leads to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                playlist = currentPlaylist;
                
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }
   
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // This runs on the main thread, so a cancel takes effect even while the worker is busy
            // with another intent.
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                
                if (loader != null)
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;  
                
                if (expander != null)
                    expander.cancel();
                
                // Stopping leads to onDestroy, which makes its own cancel attempt on the loader
                // and expander.
                stopSelf();
            }
        }

        
        // The superclass queues the intent, so a cancel intent also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

 
}
