/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. A load reads a file, rejects it if too old, hands it to AudioService
 * and stores it in the static current playlist. An expand builds a new playlist from four
 * string-array resources on top of the current playlist's settings, swaps it in as current and can
 * then save it. A save writes the current playlist to a file. Each status change is also written
 * to shared preferences so the static helpers can query it, and a cancel is acted on in
 * onStartCommand on the main thread, flagging the running loader or builder.
 */
package com.mivorio.dev531981.app579990;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev531981.app579990.Playlist.PlaylistBuilder;
import com.mivorio.dev531981.app579990.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio165098_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * onDestroy uses it to tell whether a save is running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request in onStartCommand; onHandleIntent checks it before and after loading
     * or expanding. Nothing in this class resets it to false.
     */
    volatile private boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared by LOAD, EXPAND and SAVE
     * requests and by the static getter and setter.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds whichever file object is loading or saving, so a cancel or onDestroy on the main
     * thread can reach it.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistBuilder playlistExpander;

    /**
     * Shared by the request actions and the broadcast actions; the extras use EXTRA_PREFIX, which
     * lacks the Radio165098 segment, so the two prefixes differ.
     */
    public static String getActionPrefix()  {
        return "com.mivorio.dev531981.app579990.Radio165098" + ".PlaylistManager.";
    }

    private static final String PREFS_NAME = "com.mivorio.dev531981.app579990.Radio165098" + ".PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev531981.app579990" + ".PlaylistManager.";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Sets a max age of 0, which turns off the staleness check in loadPlaylist, so a load started
     * from this intent never ends as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio165098_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    public Radio165098_PlaylistManager() {
        super("Radio165098_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If service is destroyed stop loader and expander.

        // Do not stop a save!
        if (this.status != PlaylistStatus.SAVING) {
            PlaylistFile f = this.playlistFile;
            if (f != null) {
                if (f.isPending() || f.isRunning()) {
                    f.state = PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }

        PlaylistBuilder b = this.playlistExpander;
        if (b != null && (b.isPending() || b.isRunning())) {
            b.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets a day-long limit: 24 * 60 * 60 * 1000 =
                // 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty name skips loading entirely; broadcastError then omits the
                // filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

                    // Checked before the null test because a cancelled loader also yields null;
                    // this order makes the result CANCELLED_LOADING and not a NOT_LOADED
                    // broadcast.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) ||
                            (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        // If loader was cancelled then loader will return a null playlist.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist == null) {
                        //If loadPlaylist failed then check status for reason.
						Intent broadcast = new Intent();
						// Reached when loadPlaylist returned null without a cancel; its status
						// extra carries the reason loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcast);
                    } else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast goes out, so a receiver
							// calling getCurrentPlaylist sees the new playlist.
							Radio165098_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
                    }
				}
			} else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Radio165098_PlaylistManager.currentPlaylist;
                // EXPAND works only on an existing current playlist; without one the request ends
                // with ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
                if (playlist != null) {
				Playlist expandedPlaylist = null;
				final String currentPlaylistId = playlist.id;

                final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off here; a null filename still passes this check
                // and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylistId);
                } else {
					if (playlist != null) {
                        Resources r = getResources();
						if (r != null) {
							// A fresh builder per request copies the source playlist's settings so
							// the expanded playlist keeps the same id, folder, source and modes.
							this.playlistExpander = new PlaylistBuilder(playlist.id, playlist.name);
							if (this.playlistExpander != null) {
								// The four arrays are handed to addTracks together, so the
								// resource ids in the intent are meant to describe the same
								// tracks.
								String[] files = r.getStringArray(files_res_id);
								String[] titles = r.getStringArray(titles_res_id);
								String[] descriptions = r.getStringArray(descriptions_res_id);
								String[] trackTypes = r.getStringArray(trackTypes_res_id);
                                playlistExpander.folder = playlist.folder;
                                playlistExpander.source = playlist.source;
                                playlistExpander.playMode = playlist.playMode;
                                playlistExpander.repeatMode =playlist.repeatMode;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
                }

                    // As with loading, a cancelled builder is tested before a null result so the
                    // cancel is reported as CANCELLED_EXPANDING.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, currentPlaylistId);
					} else {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, and only afterwards is the
						// static field switched to the expanded one.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers of EXPANDED read the new playlist.
							Radio165098_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, so receivers get EXPANDED
						// first and then SAVED or an error for the same request.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}

                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set at once so that an onDestroy arriving during the save leaves the
                // file object alone.
                this.setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Radio165098_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread while the queue is handled on the worker,
                // so a cancel takes effect at once and does not wait behind the job it is meant to
                // stop.
                this.cancelled = true;
                PlaylistFile f = this.playlistFile;
                if (f != null) {
                    f.state = PlaylistFile.LoaderState.CANCELLED;
                }
                PlaylistBuilder e = this.playlistExpander;
                if (e != null) {
                    e.cancel();
                }
                // Terminate service now that we have stopped loading/expanding
                this.stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // A new file object per load replaces the field, so a cancel always targets the current
        // load.
        this.playlistFile = new PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // Time is taken before the load, so age is measured from when the request began
                // and not from when the read ended.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                // On cancel the status stays LOADING and null is returned; onHandleIntent detects
                // the cancel through isCancelled.
                if (this.playlistFile.isCancelled() || this.playlistFile.isFailed()) {
                    // loading cancelled or failed
                    if (this.playlistFile.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - this.playlistFile.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. Example: with
                    // the default limit of 86,400,000 ms and a file 90,000,000 ms old, age exceeds
                    // the limit, the status becomes STALE and null is returned without reading.
                    if (maxAgeMillisecs > 0 && (age < 0l || age > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // The contents are read only after the timestamp check passes, so a stale
                        // file is never parsed.
                        result = this.playlistFile.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        //Only add playlist to audio service when loaded from file
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so it is separated out here
                // to report NOT_FOUND rather than a general load error.
                if (e instanceof FileNotFoundException) {
                    this.setStatus(PlaylistStatus.NOT_FOUND);
                } else {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Inputs are checked first; an empty or null filename, or no playlist, ends as
        // ERROR_SAVING without touching any file.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // The saving file object replaces the field, so a later cancel request reaches it too;
            // only onDestroy checks for SAVING and leaves it running.
            this.playlistFile = new PlaylistFile(playlist);
            if (this.playlistFile != null) {
                try {
                    this.playlistFile.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory value and the stored value in step; every status change goes through
     * here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * The status name lets receivers tell cancel, load, expand and save errors apart; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
        if (currentPlaylistId != null)
		    broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		this.broadcastManager.sendBroadcast(broadcast);
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is updated before the
     * matching broadcast is sent.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored value, not the service field, so it works from any context without a
     * service instance; it returns UNKNOWN when nothing was ever stored. A stored string that
     * names no constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Like the two helpers below, it reflects the last status written, which may come from an
     * earlier run of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code set the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
