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
 * Queued IntentService: LOAD, EXPAND and SAVE run one at a time on the worker thread, while CANCEL
 * is acted on in onStartCommand so it reaches work already running. Status is kept in shared
 * preferences so other components can poll it without binding.
 */
public class Radio165094_PlaylistManager extends IntentService {

	/*
	 * Action prefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev531981.app579990.Radio165094.PlaylistManager.";

	/*
	 * Inbound actions.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";

	/*
	 * Inbound extras.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
	 * Outbound broadcasts.
	 */
	private static final String BROADCAST_PREFIX = "com.mivorio.dev531981.app579990.Radio165094.PlaylistManager.broadcast";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ ".PLAYLIST_SAVED";

	/*
	 * Outbound extras.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.PLAYLIST_ID";

	/*
	 * Saved preferences.
	 */
	private final static String PREFS_NAME = "com.mivorio.dev531981.app579990.Radio165094.PlaylistManager";
	private final static String PREF_STATUS = "STATUS";

	/**
	 * Playlist loading and saving.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Playlist loading and saving status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Has cancellation been requested.
	 */
	private volatile boolean cancelled;

	/**
	 * Local broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Get the action prefix (with a trailing dot).
	 * 
	 * @return The action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Playlist that is currently loaded.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Read status from shared preferences.
	 * 
	 * @param context
	 *            The context.
	 * @return The playlist manager status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			// valueOf throws if the stored name is not a current enum constant.
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The current playlist.
	 * 
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replace the current playlist.
	 * 
	 * @param playlist
	 *            The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Is the current playlist being expanded?
	 * 
	 * @return True if the current playlist is being expanded, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	/**
	 * Is the current or default playlist being loaded?
	 * 
	 * @return True if a playlist is being loaded, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading and also as saving, because expansion may end with a save.
		return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Is the current or default playlist being saved?
	 * 
	 * @return True if a playlist is being saved, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Save a playlist, set various errors if the save fails.
	 * 
	 * @param filename
	 *            The filename to save it to.
	 * @param playlist
	 *            The playlist to save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty filename is refused along with null, and reported through the generic error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			// Can't save null playlist to file with no filename.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keep the status and store it in the preferences.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// Kept in the field as well because the broadcasts read status.name() from it.
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	/**
	 * Broadcast that a playlist was saved successfully.
	 * 
	 * @param filename
	 *            The filename the playlist was saved to.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Write a single, simple preference to a preference file.
	 * 
	 * @param name
	 *            Name of the preference to modify.
	 * @param value
	 *            Value to assign to the preference.
	 */
	private void writeStatus(String name, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit writes synchronously, so readStatus from other components sees the new
				// value at once.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error.
	 * 
	 * @param filename
	 *            The filename of the playlist that resulted in an error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		// Every error kind shares this action; receivers tell them apart by EXTRA_STATUS.
		intent.setAction(BROADCAST_PREFIX + ".ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load a playlist.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default to a maximum age of one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked before the result, so a load that finished but was cancelled
					// meanwhile still reports CANCELLED_LOADING rather than LOADED.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand a playlist.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist;
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Currently playing.
					final String playlistId = playlist.id;
					// Zero defaults are not valid resource ids; getStringArray throws if an extra
					// is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saving may be requested with no
					// filename; savePlaylist then reports ERROR_SAVING.
					boolean saveExpandedPlaylist = !""
							.equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
					} else {
						expandedPlaylist = expandPlaylist(getResources(), playlist,
								filesResId, titlesResId, descriptionsResId,
								trackTypesResId);
					}
					// Checked even when expandedPlaylist was built, since cancellation can arrive
					// from onStartCommand during expansion.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						// Saving runs only after the EXPANDED broadcast, so receivers learn of the
						// new playlist even if saving then fails.
						if (saveExpandedPlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save a playlist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation request.
			}
		}
	}

	/**
	 * Expand the original playlist we're currently using.
	 * 
	 * @param resources
	 *            Resources reference.
	 * @param playlist
	 *            The playlist we want to expand.
	 * @param filesResId
	 *            The URLs to append.
	 * @param titlesResId
	 *            The track titles to append.
	 * @param descriptionsResId
	 *            The descriptions match the tracks.
	 * @param trackTypesResId
	 *            The types of the tracks.
	 * @return A new, expanded playlist.
	 */
	private Playlist expandPlaylist(Resources resources, Playlist playlist,
			int filesResId, int titlesResId, int descriptionsResId,
			int trackTypesResId) {
		Playlist result = null;
		if (playlist != null && resources != null) {
			expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
			if (expander != null) {
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources
						.getStringArray(descriptionsResId);
				String[] trackTypes = resources
						.getStringArray(trackTypesResId);
				expander.folder = playlist.folder;
				expander.source = playlist.source;
				expander.playMode = playlist.playMode;
				expander.repeatMode = playlist.repeatMode;
				Playlist.PlaylistBuilder builder = expander.addTracks(files, titles,
						descriptions, trackTypes);
				result = builder.build();
			}
		}
		return result;
	}

	/**
	 * Load a playlist from disk, set various errors if the load fails or the
	 * current playlist instance is too old.
	 * 
	 * @param filename
	 *            The filename of the existing playlist to load.
	 * @return The loaded playlist, or null if it could not be loaded or is too
	 *         old.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long loadBegan = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status at LOADING and a failed one sets ERROR_LOADING;
				// both return null, so the caller falls through to its cancel or not-loaded branch.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age of the stored playlist when loading began. Example: timestamp 1,000 and
					// loadBegan 5,000 gives 4,000 ms; with maxAge 3,000 it is stale. A negative
					// age means a timestamp in the future and is also treated as stale.
					long loadDuration = loadBegan - loader.timestamp;
					// A maxAge of zero or less disables the age check, which createLoadIntent
					// relies on.
					boolean isTooBig = maxAge > 0 && (loadDuration < 0 || loadDuration > maxAge);
					if (isTooBig) {
						setStatus(PlaylistStatus.STALE);						
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);						
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Expected for non-existent files.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced only on success, just before broadcasting, so
			// receivers see the new one.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist expanded) {
		if (expanded != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expanded;
			intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Create an intent to load a playlist on the playlist manager.
	 * 
	 * @param context
	 *            The context.
	 * @param filename
	 *            The filename to load.
	 * @return The intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio165094_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Disable max age limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio165094_PlaylistManager() {
		super("Radio165094_PlaylistManager");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loading playlist.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int,
	 * int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here, not in onHandleIntent, because a queued CANCEL would only run after the
		// work it should stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stops the service once queued work completes; the cancelled flag stays set for this
			// instance.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
