/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action:
 * loading reads a file and checks its age, expanding builds a new playlist from the current one
 * plus string-array resources, and saving writes the current playlist to a file. The loaded or
 * expanded playlist is kept in a static field that other components read through
 * getCurrentPlaylist, and AudioService is told of each load and expansion. Every status change is
 * also written to shared preferences, so static helpers can query progress from another component.
 * A cancel intent is acted on in onStartCommand on the main thread, by flagging the running loader
 * or expander and stopping the service.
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

public class Radio165085_PlaylistManager extends IntentService
{
    /**
     * Action names all begin with the string returned by getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev531981.app579990.Radio165085.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev531981.app579990.Radio165085.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev531981.app579990.Radio165085.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev531981.app579990.Radio165085.PlaylistManager.action.CANCEL";
  
    /**
     * Broadcast actions share that prefix too, so a receiver can filter on it; every broadcast is
     * sent through LocalBroadcastManager and so stays inside the app process.
     */
    private static final String PLAYLIST_LOADED = "com.mivorio.dev531981.app579990.Radio165085.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app579990.Radio165085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev531981.app579990.Radio165085.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev531981.app579990.Radio165085.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.mivorio.dev531981.app579990.Radio165085.PlaylistManager.broadcast.ERROR";
  
    /**
     * Extra keys use a different prefix from the actions and broadcasts and are shared between
     * request intents and broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The preferences file name is the action prefix without its trailing dot; it holds a single
     * STATUS entry.
     */
    private static final String PREFS = "com.mivorio.dev531981.app579990.Radio165085.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    
    /**
     * Static, so the playlist outlives any one service instance; it is set after a successful load
     * or expansion, or through setCurrentPlaylist, and ACTION_EXPAND and ACTION_SAVE both read it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because the worker thread writes it and onDestroy, which runs on the main thread,
     * reads it; setStatus keeps it in step with the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent in onStartCommand on the main thread and read on the worker
     * thread.
     */
    private volatile boolean cancelled;

    /**
     * Holds the file object for the most recent load or save, so a cancel can reach it while it
     * runs.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * Holds the builder of the most recent expansion, so a cancel can reach it while it runs.
     */
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Action and broadcast names start with this prefix; the extra keys do not.
     */
    public static String getActionPrefix()
    {
      return "com.mivorio.dev531981.app579990.Radio165085.PlaylistManager.";
    }

    public Radio165085_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio165085_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist from the given file.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
      Intent intent = new Intent(ACTION_LOAD, null, context, Radio165085_PlaylistManager.class);

      intent.putExtra(EXTRA_FILENAME, filename);

      // A max age of zero accepts the saved playlist whatever its age
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate()
    {
      super.onCreate();

      // onHandleIntent and every broadcast helper use this, so it must be set before any intent is
      // handled.
      broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
      // During a save, loader holds the file being written, so it is left alone rather than being
      // marked cancelled midway.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
      if (expander != null && (expander.isRunning() || expander.isPending())) {
        expander.cancel();
      }
      super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
      // Note: IntentService is smart enough to add the intent to a queue and only
      // execute one method at at time
      if (intent != null) {
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
          // Stored before validation, so a status query sees LOADING even for a request that fails
          // at once.
          setStatus(PlaylistStatus.LOADING);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Without the extra, a saved playlist older than 86400000 ms (24 hours) counts as stale.
          final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
          if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
          }
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Give up if loading was cancelled
          if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (playlist != null) {
            // Broadcast that the playlist was loaded
            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced only on success, so a failed load leaves the previous playlist in place.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          } else {
            // Broadcast that the playlist could not be loaded
            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is whatever loadPlaylist set, so receivers can tell a STALE file
            // from NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        } else if (ACTION_EXPAND.equals(action)) {
          setStatus(PlaylistStatus.EXPANDING);
          Playlist playlist = null;
          String id = null;
          // Expansion works only from a playlist already loaded or set; with none, the request
          // ends as ERROR_EXPANDING.
          Playlist templateLoader = currentPlaylist;

          if (templateLoader != null) {
            id = templateLoader.id;

            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            // An empty filename means the expanded playlist is not saved
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename gives null, which passes the empty check; if saving was
            // requested, savePlaylist then rejects it and reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // A cancel received before this point skips building altogether.
            if (cancelled) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, templateLoader.id);
            } else {
              playlist = expandPlaylist(templateLoader, filesResId, titlesResId, descriptionsResId, trackTypesResId);
            }
            // A cancelled expander overrides its result; otherwise a null playlist means expansion
            // failed.
            if (expander == null || !expander.isCancelled()) {
              if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified before receivers get the broadcast.
                AudioService.onPlaylistExpanded(playlist);
                // Broadcast that the playlist was expanded
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
                // The save runs after the PLAYLIST_EXPANDED broadcast, so receivers see SAVED or
                // ERROR_SAVING as a later, separate broadcast.
                if (saveAfterExpanding) {
                  savePlaylist(playlist, filename);
                }
              } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
              }
            } else {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, id);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        } else if (ACTION_SAVE.equals(action)) {
          // savePlaylist sets SAVING again itself; setting it here also covers requests that
          // savePlaylist rejects before writing.
          setStatus(PlaylistStatus.SAVING);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
          // Cancelling is handled in onStartCommand
        }
      }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
      if (intent != null) {
        final String action = intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
          // stopSelf then leads to onDestroy, which cancels the same workers again if they are
          // still running or pending.
          cancelled = true;
          if (loader != null) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
          }
          if (expander != null) {
            expander.cancel();
          }
          stopSelf();
        }
      }
      // The intent is still queued, so a cancel intent also reaches onHandleIntent, where it does
      // nothing.
      return super.onStartCommand(intent, flags, startId);
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(PREFS_STATUS)) {
        // Enum.valueOf throws IllegalArgumentException if the stored string matches no constant.
        status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
    }

    private void setStatus(PlaylistStatus status)
    {
      this.status = status;
      // The field serves this instance's broadcasts; the preference serves other components
      // through readStatus.
      saveStatus(PREFS_STATUS, status);
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
      final PlaylistStatus status = readStatus(contextWrapper); 
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
      return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
      final PlaylistStatus status = readStatus(contextWrapper); 
      return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
      final PlaylistStatus status = readStatus(contextWrapper); 
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
      Radio165085_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough; every other outcome returns
     * null with the reason left in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
      Playlist playlist = null;
      loader = new Playlist.PlaylistFile();
      if (loader != null) {
        try {
          final long then = System.currentTimeMillis();
          
          loader.load(this, filename);
          
          if (!loader.isCancelled() && !loader.isFailed()) {

            // Example: if the loader's timestamp is 172800000 ms before then and maxAgeMillis is
            // 86400000, duration exceeds the limit and the file is STALE; a negative duration (a
            // timestamp after then) is also STALE unless the max age is zero or below.
            final long duration = then - loader.timestamp;
            if (maxAgeMillis <= 0L || (duration >= 0L && duration <= maxAgeMillis)) {
              
              playlist = loader.read(this);
              setStatus(PlaylistStatus.FRESH);
              AudioService.onPlaylistLoaded(playlist);
            } else {
              setStatus(PlaylistStatus.STALE);
            }
          } else if (loader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } catch (FileNotFoundException e1) {
          setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      return playlist;
    }
    
    private Playlist expandPlaylist(Playlist templateFileLoader,
        final int filesResId, final int titlesResId,
        final int descriptionsResId, final int trackTypesResId) {
      
      Playlist playlist = null;
      final Resources resources = this.getResources();
      if (resources != null) {
        // The new playlist keeps the template's id and name, so the expanded broadcast carries the
        // same id as the loaded one.
        expander = new Playlist.PlaylistBuilder(templateFileLoader.id, templateFileLoader.name);
        if (expander != null) {
          // Each resource id must name a string array; the extras default to 0 when absent.
          String[] files = resources.getStringArray(filesResId);
          String[] titles = resources.getStringArray(titlesResId);
          String[] descriptions = resources.getStringArray(descriptionsResId);
          String[] trackTypes = resources.getStringArray(trackTypesResId);
          // Only these four settings are carried over from the template; the tracks come from the
          // resource arrays.
          expander.folder = templateFileLoader.folder;
          expander.source = templateFileLoader.source;
          expander.playMode = templateFileLoader.playMode;
          expander.repeatMode = templateFileLoader.repeatMode;
          playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
        }
      }
      return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
      // A null playlist, or a null or empty filename, skips writing and falls through to the error
      // report below.
      if (playlist != null && filename != null && !"".equals(filename)) {
        
        setStatus(PlaylistStatus.SAVING);
        
        // Reusing the loader field for the save is why onDestroy leaves it alone while the status
        // is SAVING.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
          return;
        }
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          // Returning here keeps a successful save from reaching the error report below.
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      // Reached when the input is rejected or the write throws IOException.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {

      // Broadcast the error together with the current status
      Intent broadcast = new Intent();
      broadcast.setAction(ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_STATUS, status.name());
      // Extras are added only when known; load errors pass a filename, and expand errors pass a
      // playlist id.
      if (filename != null) {
        broadcast.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
      // Broadcast that the playlist was saved
      Intent broadcast = new Intent();
      broadcast.setAction(PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
      SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putString(key, status.name());

          // commit writes synchronously, so readStatus in another component sees the change right
          // away; this is acceptable on the worker thread.
          editor.commit();
        }
      }
    }
    
  }
