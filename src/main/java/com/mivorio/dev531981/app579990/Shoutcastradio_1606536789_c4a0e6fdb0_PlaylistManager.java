/*
 * Runs playlist load, save and expand requests one intent at a time on an IntentService worker
 * thread, and reports each outcome through LocalBroadcastManager broadcasts. Progress is kept as a
 * PlaylistStatus in a field and also in private SharedPreferences, so other components can query
 * it through readStatus and the isX helpers. The playlist being worked on is shared through the
 * static currentPlaylist: save and expand read it, and a successful load or expand replaces it.
 * Cancel intents are handled on the main thread in onStartCommand, which flags the running loader
 * or expander so the worker's checks can see it.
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
 * An {@link IntentService} subclass for loading and saving playlists.
 */
public class Shoutcastradio_1606536789_c4a0e6fdb0_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from this prefix, and getActionPrefix exposes the
	 * shared part so receivers can match them.
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev531981.app579990.Shoutcastradio_1606536789_c4a0e6fdb0.";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Resource IDs rather than actual arrays
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist. When the extra is absent,
	 * onHandleIntent uses one day (86400000 ms).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS";
	private static final String SHARED_PREFS_NAME = PACKAGE_PREFIX + "PlaylistManager";
	private static final String SHARED_PREFS_STATUS = "STATUS";

	/**
	 * Static, so it is shared by every service instance and by callers of setCurrentPlaylist and
	 * getCurrentPlaylist. The broadcast methods overwrite it on the worker thread.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * loader and expander are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Shoutcastradio_1606536789_c4a0e6fdb0_PlaylistManager() {
		super("Shoutcastradio_1606536789_c4a0e6fdb0_PlaylistManager");
	}

	public static String getActionPrefix() {
		return PACKAGE_PREFIX + "PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * A max age of 0 turns off the staleness check, so any saved file is accepted regardless of
	 * its timestamp.
	 */
	static Intent createLoadIntent(
			Context context,
			String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1606536789_c4a0e6fdb0_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus in another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(SHARED_PREFS_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * savePlaylist reuses the loader field, so marking loader cancelled during SAVING would hit
	 * the save object. The status check avoids this.
	 */
	@Override
	public void onDestroy() {
		// Note that loads are interruptible, saves are not
		if (status != PlaylistStatus.SAVING) {
			if (loader != null &&
					(loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread before the intent is queued. The cancel intent still goes
		// to super and is queued, but onHandleIntent matches no action for it and ignores it.
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		int result = super.onStartCommand(intent, flags, startId);

		return result;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent carries no request and is ignored.
		if (intent == null) return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A null or empty filename is reported as ERROR_LOADING without touching the loader.
			if (filename != null && !"".equals(filename)) {
				final Playlist p = loadPlaylist(filename, maxAgeMillis);
				// All three sources are checked because a cancel can arrive on the main thread
				// while loadPlaylist is running. A cancelled load is reported as an error, not as
				// not-loaded.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (p != null) {
					broadcastPlaylistLoaded(filename, p);
				} else {
					// Load wasn't cancelled but didn't return
					// a playlist, so it was not found, got an
					// error, or the file was too old.
					broadcastNotLoaded(filename, status);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The playlist saved is the static currentPlaylist, not data carried in the intent.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist p = currentPlaylist;
			if (p != null) {
				// The old id is kept because the error and expanded broadcasts refer to the
				// playlist being replaced.
				String oldPlaylistId = p.id;
				Playlist newPlaylist = null;
				// The four extras are resource IDs of parallel string arrays and default to 0 when
				// absent.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// Saving after expansion needs both the flag and a filename other than the empty
				// string.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}
				// A cancel that arrived before building reports CANCELLED_EXPANDING and skips the
				// resource reads.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
				} else if (p != null) {
					Resources r = getResources();
					if (r != null) {
						// The builder keeps the old id and name and copies source, folder, play
						// mode and repeat mode, so only the track list changes.
						expander = new Playlist.PlaylistBuilder(p.id, p.name);
						if (expander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							expander.source = p.source;
							expander.folder = p.folder;
							expander.playMode = p.playMode;
							expander.repeatMode = p.repeatMode;
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// This is checked before newPlaylist, so a cancel during addTracks or build
				// reports CANCELLED_EXPANDING even if a playlist was returned.
				if ((expander != null && expander.isCancelled())) {
					// If we cancelled or were left in a bad state
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				} else if (newPlaylist != null) {
					// Order matters: the status is set first, then AudioService is notified, then
					// broadcastPlaylistExpanded replaces currentPlaylist.
					setStatus(PlaylistStatus.EXPANDED);
					// The expanded playlist is passed here, and the broadcast below carries it too.
					AudioService.onPlaylistExpanded(newPlaylist);
					broadcastPlaylistExpanded(oldPlaylistId, newPlaylist);
					// The save then moves the status to SAVING and on to SAVED or ERROR_SAVING,
					// and it sends its own broadcast.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else {
				// There was no current playlist to expand, so the error broadcast has neither a
				// filename nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
	}

	/**
	 * Returns a playlist only when the load succeeds and the file is fresh, and sets the status to
	 * match the outcome. Example: maxAgeMillis 86400000 and a file stamped two days earlier give
	 * an age of 172800000, which marks it STALE and returns null. A timestamp later than now gives
	 * a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				loader.load(this, filename);
				// On cancel the status stays LOADING, and onHandleIntent then sees
				// loader.isCancelled and reports CANCELLED_LOADING.
				if (loader.isCancelled() ||
						loader.isFailed()) {
					// Return null if cancelled or failed; a failed load sets ERROR_LOADING
					if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// Had a file so test what the modification time was to
						// see if it's too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// FRESH is set only after read returns. If read throws, the status becomes
						// ERROR_LOADING.
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// No local playlist available.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				// There was a problem loading the local playlist
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING. Otherwise a new PlaylistFile
	 * replaces loader, so a later cancel or onDestroy acts on this save object.
	 */
	private void savePlaylist(
			Playlist playlist,
			String filename) {
		if (playlist == null ||
				filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename, playlist);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * currentPlaylist is set before the broadcast is sent, so a receiver that calls
	 * getCurrentPlaylist sees the loaded playlist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The broadcast carries only the new playlist's id. Receivers get the playlist itself from
	 * getCurrentPlaylist, which is updated before sending.
	 */
	private void broadcastPlaylistExpanded(String oldPlaylistId, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename, PlaylistStatus status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, so receivers can turn it back with
		// PlaylistStatus.valueOf.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the status field as it stands at the call. Filename and playlist id are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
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
}
