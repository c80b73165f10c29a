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
public class Radio165096_PlaylistManager extends IntentService {
	// Preferences
	private static final String PREFS_NAME = "com.mivorio.dev531981.app579990.Radio165096.PlaylistManager";

	// Intents we respond to
	private static final String ACTION_LOAD = "com.mivorio.dev531981.app579990.Radio165096.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev531981.app579990.Radio165096.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev531981.app579990.Radio165096.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev531981.app579990.Radio165096.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.PLAYLIST_ID";

	// Internal status values
	private static final String STATUS = "STATUS";

	// Intents we send
	private static final String PLAYLIST_LOADED = "com.mivorio.dev531981.app579990.Radio165096.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app579990.Radio165096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = "com.mivorio.dev531981.app579990.Radio165096.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev531981.app579990.Radio165096.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR = "com.mivorio.dev531981.app579990.Radio165096.PlaylistManager.broadcast.ERROR";
	private static final int ONE_DAY = 24 * 60 * 60 * 1000;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private static Playlist sharedPlaylist;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio165096_PlaylistManager() {
		super("Radio165096_PlaylistManager");
	}

	/**
	 * Creates an intent for starting a task to load a playlist.
	 *
	 * @param context
	 *            A Context.
	 * @param filename
	 *            The filename containing the playlist.
	 * @return An Intent initialised according to the parameters.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The load intent always carries a max age of 0, so loadPlaylist skips the staleness
		// check; the one-day default in onHandleIntent applies only when the extra is absent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio165096_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		long maxAgeMilliseconds = 0L;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);
		return intent;
	}

	/**
	 * Loads a playlist from a local file.
	 *
	 * @param filename
	 *            The filename containing the playlist.
	 * @param maxAgeMilliseconds
	 *            The maximum allowable age of the file.
	 * @return The playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

		Playlist playlist = null;
		// A new loader is kept in the field so that onDestroy and a cancel request can mark it
		// CANCELLED while load() runs on the worker thread.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The current time is taken before load() so that time spent loading does not
				// count towards the file's age.
				long currentTimestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					boolean stale = false;
					// A max age of 0 or less turns the staleness check off.
					if (maxAgeMilliseconds > 0L) {
						long timestamp = loader.timestamp;
						long elapsed = currentTimestamp - timestamp;
						// A timestamp in the future (negative elapsed) also counts as stale. For
						// example, with a one-day limit, a file saved 25 hours ago has elapsed
						// 90,000,000 ms, which is more than 86,400,000 ms.
						if (elapsed < 0L || elapsed > maxAgeMilliseconds) {
							stale = true;
							setStatus(PlaylistStatus.STALE);
						}
					}
					// A stale, cancelled or failed load returns null without reading the file.
					if (!stale) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);

						// Notify the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file only sets NOT_FOUND. The caller then sends PLAYLIST_NOT_LOADED
				// with this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the last playlist status saved in the preferences cache.
	 *
	 * @return The saved playlist status, or UNKNOWN if none is saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// UNKNOWN is returned when no status has been stored yet. A stored name that is not a
		// PlaylistStatus constant makes valueOf throw.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String playlistStatus = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(playlistStatus);
		}
		return status;
	}

    // Returns the preferences name with a trailing dot.
    public static String getActionPrefix() {
        // The trailing dot lets callers build keys or names that start with this prefix.
        return PREFS_NAME + ".";
    }

    /**
	 * Sets the sharedPlaylist static property to the given playlist.
	 *
	 * @param playlist
	 *            The playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a local file.
	 *
	 * @param filename
	 *            The filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A missing playlist or an empty filename is reported as a save error before any file is
		// touched.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced here, so a load running at the same time is no longer
			// reachable for cancellation.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			boolean error = false;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
			// The error path runs only when save() threw. SAVED and its broadcast are then
			// skipped.
			if (error) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets the playlist status property to the value given and saves it to the
	 * preferences cache.
	 *
	 * @param newStatus
	 *            The new playlist status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Every status change is also written to preferences with a blocking commit. This lets the
		// static query methods read it from any ContextWrapper.
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}

	/**
	 * Broadcasts an event indicating saving of a playlist has completed successfully.
	 *
	 * @param filename
	 *            The filename where the playlist is saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Saves a playlist state to the preferences cache.
	 *
	 * @param key
	 *            The preferences cache key.
	 * @param newStatus
	 *            The new playlist status.
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error event based on arguments given.
	 *
	 * @param filename
	 *            The filename containing the playlist.
	 * @param playlistId
	 *            The ID of the playlist to broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send a broadcast
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent with every error so that receivers can tell which operation
		// failed.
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
	 * Gets the sharedPlaylist static property.
	 *
	 * @return The playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Determines whether this service has a playlist expander running.
	 *
	 * @return true if this service is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		// This reads the persisted status, not the running expander, so it reports the last status
		// written by any instance of this service.
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether this service has a playlist loader or expander running.
	 *
	 * @return true if this service is loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = readStatus(wrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether this service has a playlist saver or expander running.
	 *
	 * @return true if this service is saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get the localbroadcastmanager for this application.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel the loader if loading
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		// Cancel the expander if expanding
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the intent has no max-age extra.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);

				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// A cancel can arrive from onStartCommand on another thread while loading.
					// This is why the shared volatile flags are checked after loadPlaylist
					// returns.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Send a broadcast
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
						// The early return skips the LOADED branch. The status set inside
						// loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING) is the one that gets
						// broadcast.
						return;
					}
				}

				if (playlist != null) {
					// Send a broadcast
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes the shared one that later EXPAND and SAVE
					// requests work on.
					sharedPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the shared playlist, so a LOAD must have succeeded
				// first.
				Playlist playlist = sharedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					// Resource ids default to 0. getStringArray with 0 throws
					// Resources.NotFoundException, so all four ids must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saving then depends only on the boolean
					// extra. savePlaylist rejects the null filename afterwards.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expanded = null;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {

								// Use the expander
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// These fields are copied from the source playlist so the
									// expanded playlist keeps its folder, source, play mode and
									// repeat mode.
									expander.folder = playlist.folder;
									expander.playMode = playlist.playMode;
									expander.source = playlist.source;
									expander.repeatMode = playlist.repeatMode;
									expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation during build takes priority over both a null result and a
					// successful one.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						// Notify the audio service
						AudioService.onPlaylistExpanded(expanded);

						// Send a broadcast
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared one before the broadcast goes
						// out, so receivers see the new playlist.
						sharedPlaylist = expanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcast);

						// Save the expanded playlist if requested
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here so status queries see it even when savePlaylist fails its
				// argument checks.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// already handled
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is handled here, not in onHandleIntent. Requests are queued on the worker
			// thread, so handling it there would only take effect after the current task finishes.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which also cancels the loader and the
				// expander.
				stopSelf();
			}
		}
		// The cancel intent is still queued to the worker thread, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
