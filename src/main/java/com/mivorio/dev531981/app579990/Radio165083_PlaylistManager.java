/*
 * Performs playlist loading, expanding and saving on the IntentService worker thread, one intent
 * at a time, and reports each outcome as a local broadcast. Load reads a stored playlist, keeps it
 * only if recent enough and makes it the static current playlist. Expand builds a new playlist
 * from four string-array resources plus settings of the current one, then replaces it and can save
 * it. Save writes the current playlist to a file. Each status change is held in a field and
 * committed to private shared preferences, which the static helpers read, and expand needs a
 * current playlist set by an earlier load or setCurrentPlaylist.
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
 * One instance serves all queued intents, while currentPlaylist is static, so it outlives the
 * instance and is shared with the static accessors.
 */
public class Radio165083_PlaylistManager extends IntentService {

	/*
	 * Keys and values for Intent extras
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Public so receivers can read the filename from the LOADED, NOT_LOADED and SAVED broadcasts,
	 * and from ERROR broadcasts when one was known.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS="com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Used only when a load intent lacks the max-age extra: 1000*60*60*24 = 86,400,000 ms. Any
	 * value of zero or below turns off the age check in loadPlaylist.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS=1000*60*60*24; // 1 day	
	private static final String EXTRA_SAVE_AFTER_EXPANDING="com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Sent in NOT_LOADED and ERROR broadcasts as status.name(), so receivers can tell NOT_FOUND,
	 * STALE, ERROR_LOADING, ERROR_SAVING and the cancelled states apart.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.PLAYLIST_ID";

	/*
	 * Keys and values for onHandleIntent actions
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev531981.app579990.Radio165083.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev531981.app579990.Radio165083.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev531981.app579990.Radio165083.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev531981.app579990.Radio165083.PlaylistManager.action.CANCEL";
    
	/*
	 * Keys and values for Broadcast Intent actions and categories
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531981.app579990.Radio165083.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app579990.Radio165083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531981.app579990.Radio165083.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app579990.Radio165083.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * One action for failures and cancellations of load, expand and save alike; EXTRA_STATUS says
	 * which case occurred.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev531981.app579990.Radio165083.PlaylistManager.broadcast.ERROR";
	
	/*
	 * Keys and values for SharedPreferences
	 */
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/*
	 * Objects for loading, expanding, and saving
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
		
	/*
	 * The Playlist associated with this singleton
	 */
	private static Playlist currentPlaylist;
	
	/*
	 * Current status of this service, also written to the shared preferences so that
	 * callers can read it
	 */
	volatile private PlaylistStatus status=PlaylistStatus.UNKNOWN;
	
	/*
	 * Cancelled status variable (set when a cancel action arrives via onStartCommand)
	 */
	private volatile boolean cancelled;
	
	/*
	 * The LocalBroadcastManager
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	
	/**
	 * The name given to super names the worker thread that runs onHandleIntent.
	 */
	public Radio165083_PlaylistManager() {
		super("Radio165083_PlaylistManager");
	}
	
	/*
	 * Returns an intent for loading the playlist, as stored in filename
	 */    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Radio165083_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);    
        // A max age of 0 makes loadPlaylist accept a stored playlist of any age, instead of the
        // one-day default used when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
	/*
	 * Loads a playlist that was saved on the device, unless it is older than maxAgeMilliseconds
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		long now;
		long age;
		Playlist loadedPlaylist = null;
		// A new store is put in the shared field before loading, so a cancel from onStartCommand
		// or onDestroy reaches the store for this load.
		playlistStore=new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try {
				// The clock is read before load, so the age is measured from the start of loading.
				now=System.currentTimeMillis();
				playlistStore.load(Radio165083_PlaylistManager.this, filename);
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					// Cancelled is reported by the caller; an error is recorded here
					if (playlistStore.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					age=now-playlistStore.timestamp;
					// Example: a maxAge of 86,400,000 with a timestamp 2 hours old gives an age of
					// 7,200,000, which is accepted. A timestamp in the future gives a negative
					// age, which is STALE, and a maxAge of 0 accepts any age.
					if ((maxAgeMilliseconds <= 0) || ((age >=0) && (age <= maxAgeMilliseconds))) {
						loadedPlaylist=playlistStore.read(Radio165083_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified only after a fresh read. Every other path
						// returns null, and on cancellation the status stays at the caller's
						// LOADING.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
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
	
	/*
	 * Returns the status of the IntentService as stored in the shared preferences
	 */		
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status was ever written. The preferences name must match the one
		// used in writeStatus.
		PlaylistStatus statusValue=PlaylistStatus.UNKNOWN;
		SharedPreferences preferences;				
		
		preferences = context.getSharedPreferences("com.mivorio.dev531981.app579990.Radio165083.PlaylistManager", Context.MODE_PRIVATE);	
		if (preferences != null) {
			if (preferences.contains(PREF_KEY_STATUS)) {
				statusValue=PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, 
					  PlaylistStatus.UNKNOWN.name()));
			}
		}
		return statusValue;
	}	
	
	/*
	 * Returns the prefix for Intent actions, extras, and categories for actions initiated
	 * by this class 
	 */
	public static String getActionPrefix() {
		// Joins to the same prefix that the action and broadcast constants start with, so
		// receivers can match on it.
		return "com.mivorio.dev531981.app579990.Radio165083" + ".PlaylistManager.";
	}	
	
	/*
	 * Sets the playlist for the singleton (used when a loaded playlist is expanded without 
	 * first saving it)
	 */
	static void setCurrentPlaylist(Playlist playlistIn) {
		// An expand intent fails with ERROR_EXPANDING when the current playlist is null, so this
		// call or a successful load must come first.
		currentPlaylist=playlistIn;
	}
	
	/*
	 * Saves a playlist to filename
	 */
	private void savePlaylist(Playlist playlistIn, String filename) {
		// saved stays false for a null playlist, a null or empty filename, or an IOException. Each
		// of these ends in ERROR_SAVING and an error broadcast carrying the filename.
		boolean saved=false;
		
		if (playlistIn != null) {
			if ((filename != null) && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				playlistStore=new Playlist.PlaylistFile(playlistIn);
				if (playlistStore != null) {
					try {
						playlistStore.save(Radio165083_PlaylistManager.this, filename);
						// SAVED and its broadcast follow only when save returns without throwing.
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
						saved=true;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/*
	 * Sets the Service status variable and writes it to the shared preferences 
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first so broadcastError, which reads status, sends the new value.
		status=newStatus;
		writeStatus(PREF_KEY_STATUS, newStatus);
	}
	
	/*
	 * Returns the playlist associated with this IntentService 
	 */	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/*
	 * Returns true if the Service is expanding a playlist 
	 */			
	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the preferences rather than the field, so callers outside the service
		// see the last committed status, even after the service has stopped.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Returns true if the Service is loading or expanding 
	 */			
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusValue;
		statusValue=readStatus(context);
		return ((statusValue==PlaylistStatus.LOADING) ||
				(statusValue==PlaylistStatus.EXPANDING));
	}
	
	/*
	 * Returns true if the Service is saving or expanding 
	 */			
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusValue;
		statusValue=readStatus(context);
		return ((statusValue==PlaylistStatus.SAVING) ||
				(statusValue==PlaylistStatus.EXPANDING));
	}	
		
	/*
	 * Writes the status to the IntentService shared preferences  
	 */		
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences;				
		SharedPreferences.Editor editor;
		
		preferences = getSharedPreferences("com.mivorio.dev531981.app579990.Radio165083.PlaylistManager", Context.MODE_PRIVATE);	
		if (preferences != null) {
			editor=preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());	
				// commit writes synchronously, so a readStatus on another thread right after
				// setStatus sees the new value.
				editor.commit();
			}
		}
	}
	
	/*
	 * Broadcast to indicate that saving is complete
	 */
	private void broadcastSaved(String filename) {
		Intent lastIntent;
		lastIntent=new Intent();
		lastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		lastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		lastIntent.putExtra(EXTRA_FILENAME, filename);
		// localBroadcastManager is set in onCreate, which runs before any intent is handled.
		localBroadcastManager.sendBroadcast(lastIntent);
	}
	
	/*
	 * Broadcast to indicate that loading, expanding, or saving failed
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent lastIntent;
		lastIntent=new Intent();
		lastIntent.setAction(BROADCAST_ERROR);
		lastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, such as CANCELLED_LOADING or ERROR_SAVING.
		lastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			lastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			lastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(lastIntent);		
	}			
			
	@Override
	public void onCreate() {
		super.onCreate();
        localBroadcastManager=LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// cancel, unless saving
		if (status!=PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					// While status is SAVING the store is left untouched; otherwise a pending or
					// running store is marked CANCELLED through its state field.
					playlistStore.state=Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		// The builder is cancelled regardless of the status.
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist.PlaylistBuilder playlistExpander;
		if (intent != null) {
			final String action=intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed first, so isLoadingOrExpanding reports true during the
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename=intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && !"".equals(filename)) {
					Playlist loadedPlaylist=loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation seen by the flag, the store or the builder takes precedence
					// over the result: even a playlist that was read is dropped, and
					// CANCELLED_LOADING is broadcast.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
								     || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);		
						broadcastError(filename, null);
						return;
					}
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent lastIntent;
							lastIntent=new Intent();
							lastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							lastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// On load, currentPlaylist is replaced only on success, and the
							// broadcast carries the new playlist's id.
							currentPlaylist=loadedPlaylist;
							lastIntent.putExtra(EXTRA_FILENAME, filename);
							lastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							localBroadcastManager.sendBroadcast(lastIntent);
						}						
					} else {
						// Reached for NOT_FOUND, STALE and ERROR_LOADING, and EXTRA_STATUS tells
						// receivers which.
						Intent lastIntent;
						lastIntent=new Intent();
						lastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						lastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						lastIntent.putExtra(EXTRA_STATUS, status.name());
						lastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(lastIntent);						
					}
				} else {
					// A null or empty filename is reported as an error rather than as a not-loaded
					// result.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Captured once into a local, so a later setCurrentPlaylist does not change the
				// playlist partway through expansion.
				final Playlist unexpandedPlaylist=currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist=null;
				Resources resources;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				boolean save;
				String unexpandedPlaylistId=null;
				save=false;
				if (unexpandedPlaylist != null){
					unexpandedPlaylistId=unexpandedPlaylist.id;
				}
				// Each resource id defaults to 0 when its extra is absent.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename leaves save false, so nothing is written after expanding.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				// A cancel seen here skips the builder entirely, and expandedPlaylist stays null.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);		
					broadcastError(null, unexpandedPlaylist.id);
				} else if (unexpandedPlaylist != null) {
					resources=getResources();
					if (resources != null) {
						// The builder is given the unexpanded playlist's id and name and is stored
						// in the field, so a cancel can reach it during addTracks and build.
						playlistBuilder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id,
								                               unexpandedPlaylist.name);
						if (playlistBuilder != null) {
							String[] tracks;
							String[] titles;						
							String[] descriptions;					
							String[] trackTypes;						
							
							// Each of the four resource ids must name a string array.
							tracks = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);						
							descriptions = resources.getStringArray(descriptionsResId);					
							trackTypes = resources.getStringArray(trackTypesResId);						
							playlistExpander=playlistBuilder;
							// The folder, source, play mode and repeat mode of the unexpanded
							// playlist are carried over to the expanded one.
							playlistExpander.folder=unexpandedPlaylist.folder;
							playlistExpander.source=unexpandedPlaylist.source;
							playlistExpander.playMode=unexpandedPlaylist.playMode;
							playlistExpander.repeatMode=unexpandedPlaylist.repeatMode;
							expandedPlaylist=playlistExpander.addTracks(tracks, titles, descriptions, trackTypes).build();
						}	
					}		
				}	             
				
				// A cancel that arrives while building takes precedence over any playlist that was
				// built.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);		
					broadcastError(null, unexpandedPlaylistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist here, before
					// currentPlaylist is replaced below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent lastIntent;
						lastIntent=new Intent();
						lastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						lastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist becomes the expanded playlist before any save, and
						// savePlaylist receives the same object.
						currentPlaylist=expandedPlaylist;					
						lastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(lastIntent);
					}							
					// Saving runs within this intent, so its SAVED or ERROR broadcast follows the
					// EXPANDED one.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);		
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null current playlist leads to
				// ERROR_SAVING.
				final Playlist playlist=currentPlaylist;
				final String filename=intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Ignore cancel action if it comes via onHandleIntent
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action=intent.getAction();
			// Runs on the main thread before the intent is queued, so a cancel reaches work
			// already running in onHandleIntent instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				// Allow cancel action via onStartCommand
				cancelled=true;
				if (playlistStore != null) {
					playlistStore.state=Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any pending or running store or
				// builder again.
				stopSelf();
			} 
		}
		
		// super queues every intent for onHandleIntent, including a cancel, which is ignored
		// there.
		return super.onStartCommand(intent, flags, startId);
	}
}
