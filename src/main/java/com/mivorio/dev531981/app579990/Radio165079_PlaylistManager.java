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
 * Loads, expands and saves playlists on a worker thread and reports the outcome
 * through local broadcasts. The current status is also kept in the shared
 * preferences so that it can be queried through the static helpers.
 */
public class Radio165079_PlaylistManager extends IntentService {
	
	/*
	 * Used to send the result broadcasts within the app.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/*
	 * The Playlist-manipulation objects used by the worker thread. They are
	 * cancelled from onStartCommand() and onDestroy().
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	/*
	 * Note that this variable will get reset after a (re)start.
	 */
	private volatile boolean cancelled;
	
	/*
	 * The internal status of this manager; every change is also written to the
	 * manager's Shared Preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/*
	 * The last loaded or expanded playlist, shared within the process.
	 */
	private static Playlist loadedPlaylist; 


	public Radio165079_PlaylistManager() {
		super("Radio165079_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String playlistFilename) {

		Intent intent = new Intent("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.action.LOAD", null, context, Radio165079_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", playlistFilename);
		// A max age of 0 accepts the saved playlist regardless of its age.
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A file being written is left alone so a save in progress is not cut short by the service
		// stopping.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A CANCEL request is handled here, before it is queued for the worker thread.
		if ((intent != null) && "com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// This flag is only read by LOAD and EXPAND requests queued after it; a running
			// request sees the cancellation through the loader or builder state.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Handles the LOAD, EXPAND and SAVE requests. Each one updates the status
	 * and sends either a result broadcast or an ERROR broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if ("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME");
				// When the extra is absent the max age is a day (86400000 ms); createLoadIntent
				// always passes 0, which disables the age check.
				long maxAge = intent.getLongExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if ((filename == null) || "".equals(filename)) {
					
					// Save state and broadcast failure.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylistFile(filename, maxAge);
					
					// The loader counts as cancelled if the flag was set, if the loader was
					// cancelled, or if a leftover builder was cancelled, even when a playlist was read.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
						
						// Save state and broadcast that the load operation was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						setCurrentPlaylist(playlist);
						
						broadcast.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		
						broadcastManager.sendBroadcast(broadcast);
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", filename);
	
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if ("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = sourcePlaylist.id;
				
				int filesResId = intent.getIntExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResId = intent.getIntExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				String filename = intent.getStringExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME");
				
				// A null filename still sets this flag, but savePlaylist then fails and broadcasts
				// an error.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				Playlist expandedPlaylist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
				}
				else {
					Resources resources = getResources();
					if (resources != null) {
						
						this.playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
			        
						if (this.playlistBuilder != null) {
						
							// A missing resource id extra defaults to 0, which getStringArray
							// rejects with an exception.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(typesResId);
						
							// Start from the values of the loaded playlist.
							this.playlistBuilder.folder = sourcePlaylist.folder;
							this.playlistBuilder.source = sourcePlaylist.source;
							this.playlistBuilder.playMode = sourcePlaylist.playMode;
							this.playlistBuilder.repeatMode = sourcePlaylist.repeatMode;
		        		
							expandedPlaylist = this.playlistBuilder.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
				// Cancellation is checked before the result so a build stopped part way is never
				// published as EXPANDED.
				if ((this.playlistBuilder != null) && this.playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {

					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told about the expanded playlist, which then replaces the
					// current one.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					setCurrentPlaylist(expandedPlaylist);
					
					broadcast.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		
					broadcastManager.sendBroadcast(broadcast);
					
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.action.SAVE".equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME");
				
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if ("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.action.CANCEL".equals(action)) {
				
				; // Cancelling is done in onStartCommand().
			}
		}
	}
	
	private Playlist loadPlaylistFile(String filename, long maxAge) {
        
		Playlist loadedPlaylist = null;
        
		this.playlistFile = new Playlist.PlaylistFile();
        
		if (this.playlistFile != null) {
			try {
				long lastModified = System.currentTimeMillis();
        	
				this.playlistFile.load(this, filename);
        	
				// A loader that is cancelled or failed here returns null, so the caller decides
				// between the cancelled and not-loaded broadcasts; a failed one sets ERROR_LOADING.
				if (this.playlistFile.isCancelled() || this.playlistFile.isFailed()) {
					if (this.playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// Find out elapsed time since the file was saved.
					lastModified -= this.playlistFile.timestamp;
					// Elapsed time is now minus the file's lastModified, e.g. saved 90000000 ms
					// ago with maxAge 86400000 gives STALE; a negative value means a file time in
					// the future and is also treated as STALE.
					if ((maxAge > 0) && ((lastModified < 0) || (lastModified > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loadedPlaylist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null or empty playlist or filename falls through to ERROR_SAVING and an error
		// broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			if (this.playlistFile == null) {
				return;
			}
			try {
				this.playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(broadcast);
	}
    
    /**
     * The status is always saved as and when it is set, so that the static
     * methods can read it back from the preferences.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
    
    private void saveStatus(String priorityString, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(priorityString, status.name());
				// commit() writes synchronously so that readStatus in another component reads the
				// new value at once.
				editor.commit();
			}
		}
	}
    
    static boolean isExpanding(ContextWrapper appContext) {
    	PlaylistStatus status = readStatus(appContext);
		return (status == PlaylistStatus.EXPANDING);
	}
	
    static boolean isLoadingOrExpanding(ContextWrapper appContext) {
    	PlaylistStatus status = readStatus(appContext);
		// EXPANDING counts as loading and, in isSavingOrExpanding, as saving, since an expansion may be
		// followed by a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
    static boolean isSavingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = readStatus(appContext);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
    
    /*
     * Reads the status saved by setStatus(); UNKNOWN if none was saved yet.
     */
    static PlaylistStatus readStatus(ContextWrapper appContext) {
    	PlaylistStatus requested = PlaylistStatus.UNKNOWN;
    	
    	String priorityString = "STATUS";
    	
		SharedPreferences prefs = appContext.getSharedPreferences("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(priorityString))) {
			
			// The stored name must match a PlaylistStatus constant; any other value makes valueOf
			// throw.
			requested = PlaylistStatus.valueOf(prefs.getString(priorityString, PlaylistStatus.UNKNOWN.name()));
		}
    	return requested;
    }
    
    /**
     * The playlist is held in a static field, so it is visible to the whole process and lost when
     * the process ends.
     */
    static void setCurrentPlaylist(Playlist loadedPlaylist) {
		Radio165079_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
    
	public static String getActionPrefix() {
		return "com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
}
