/*
 * Shows a fixed radio playlist in a RecyclerView and drives a bound audio playback service through
 * start intents, with a control bar for play, pause, stop, title and elapsed time. The playlist is
 * built from resource arrays in onCreate, or, when it is expandable, it is loaded or expanded by a
 * separate playlist-manager service whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio service and registers the local receivers, and
 * onStop saves, unbinds and unregisters them, so broadcast-driven UI updates happen only between
 * those two calls. The control bar is kept current both by AudioServiceReceiver broadcasts and by
 * a Runnable that polls the position once a second while playing. Long-press menus set ringtones
 * after write-settings and storage permission steps, share track text, and open a track-info
 * dialog that background tasks fill in.
 */
package com.mivorio.dev531981.app579990;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio165093 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener {
	/**
	 * -1 means the app-name resource index has not been looked up yet; onCreate fills it from
	 * AppUtils.getAppIndex, and both share paths use it for their fallback text.
	 */
	int appNameResId = -1;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it
	 * with the fixed key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean firstLaunch = true;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Produces "radio_event" by lowercasing "Radio" and appending "_event"; the play and refresh
	 * paths call it next to getActivityTitleForAnalytics.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The three receiver fields are non-null only between onStart and onStop; onStart's null
	 * checks keep a receiver from being registered twice, and onStop nulls each one after
	 * unregistering it.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Taken in onCreate; all receivers here use it, so they only hear broadcasts sent inside this
	 * app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	protected RecyclerView recyclerView;
	/**
	 * Mirrors the last text passed to setTrackTitle, even when the view is missing. It is saved
	 * under "StatusText" across recreation and compared with the no_track string to decide whether
	 * a stopped player blanks the title.
	 */
	private String statusText;

	/**
	 * The trackInfo* strings hold the contents of the track-info dialog. onSaveInstanceState and
	 * onCreate carry them across recreation so onPrepareDialog can rebuild the same dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog; onSaveInstanceState reads the scroll offset of its scroll view
	 * while the dialog is showing.
	 */
	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * Ids for the managed dialogs: DIALOG_TRACK_METADATA is the indeterminate progress dialog
	 * shown while info is fetched, and DIALOG_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_METADATA = 3;

	/**
	 * The running info fetch, if any; cancelled in onDestroy and when the progress dialog is
	 * cancelled, and cleared by showTrackInfo once a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * The item whose info is being fetched. It is saved as "GettingTrackInfo" so that after
	 * recreation onPrepareDialog can restart the fetch for it.
	 */
	AudioItem pendingItem;
	/**
	 * Volatile so a write from any thread is seen by the next read; isNewHtml compares a stream
	 * uri with it, and a live stream whose uri matches it skips the metadata task and gets empty
	 * stats.
	 */
	volatile String lastBadStatusUrl;

	/**
	 * True when the resource track types make the playlist expandable; it selects loading through
	 * the playlist manager instead of a local build, and makes onStop and onRestart save or
	 * reload.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from a notification; cleared after the first
	 * auto-play attempt in refreshList or onServiceConnected.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until the menu is built, or when the refresh item was removed; the spinner helpers
	 * check it before touching the action view.
	 */
	private MenuItem refreshItem;

	// Set when the refresh spinner should be shown once the options menu exists.
	private boolean startProgressWhenReady;

	/**
	 * Pending ringtone request: the code (1 ringtone, 2 notification, 3 alarm) and the playlist
	 * index of the chosen row. They carry the choice across the asynchronous permission dialog and
	 * the settings screen; -1 means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemId = -1;

	// The player for music from the internet
	private AudioService audioService;
	/**
	 * Set by cacheConnection; the download and delete paths fall back to starting
	 * AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * The playlist shown in the list. It may be replaced by the service's own instance on connect,
	 * or by the manager's playlist when a load or expand broadcast arrives.
	 */
	private Playlist playlist;
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * A single Toast is reused by showToast, so a new message replaces the text of the previous
	 * one instead of queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retained;
	private ActivityTask pendingLoader;

	// Control bar stuff
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int toolbarColor;

	/**
	 * Tint for the control bar icons and text until applyToolbarTheme replaces it from the toolbar
	 * swatch or the theme.
	 */
	private int controlColor = 0xdfffffff;
	private int controlColorAccent = 0xdfffffff;

	/**
	 * serviceBound is true between onServiceConnected and unbinding. bindRequested stops a second
	 * bindService call before the connection arrives, and onStop resets both flags.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate both the long-press menu entries and their handlers. With the initial
	 * values, rows offer only track info and share.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareInMenu = true;
	/**
	 * Created on the thread that constructs the activity; used to post dialog and toast work from
	 * task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * once by refreshList or onServiceConnected.
	 */
	private int autoPlayTrack = -1;
	private int rotation = -1;

	// For blinking current time when paused
	private boolean blinkState = false;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * First step of the ringtone flow once write-settings is granted. It stores the code and row
	 * index because the permission callback only returns the code. If storage permission is
	 * already held, it calls setAsRingtone at once; otherwise it asks, after an explanation dialog
	 * when Android says one is due, and onRequestPermissionsResult finishes the job.
	 */
	private void requestStorageThenSet(int requestCode, int menuId) {
		permissionRequestCode = requestCode;
		permissionItemId = menuId;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The explanation dialog's OK button sends the real permission request; Cancel or
				// dismissal abandons the flow.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// permissionRequestCode still holds requestCode here, so
										// the permission result comes back with the same 1, 2 or 3
										// code.
										ActivityCompat.requestPermissions(Radio165093.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// The negative button and any other button both drop the
										// pending request so a later permission result does not
										// act on a stale row.
										permissionRequestCode = -1;
										permissionItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionItemId = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission has already been granted
	        switch(requestCode) {
	        // Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, the same
	        // mapping as onRequestPermissionsResult and the long-press groups.
	        case 1:
				setAsRingtone(menuId, RingtoneManager.TYPE_RINGTONE);
	        	break;
	        case 2:
				setAsRingtone(menuId, RingtoneManager.TYPE_NOTIFICATION);
	        	break;
	        case 3:
				setAsRingtone(menuId, RingtoneManager.TYPE_ALARM);
	        	break;
	        default:
	        	break;
	        }
	        // The flow finished synchronously, so the pending state is cleared right away.
	        permissionRequestCode = -1;
	        permissionItemId = -1;
		}
	}

	/**
	 * Used when Settings.System.canWrite is false. After an explanation, it opens the system
	 * write-settings screen for this package with request code 50. onActivityResult checks
	 * canWrite again and continues with requestStorageThenSet using the stored code and row index.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int menuId) {
		permissionRequestCode = requestCode;
		permissionItemId = menuId;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI makes the settings screen open directly on this
								// app's entry instead of the full list.
								intent.setData(Uri.parse("package:com.mivorio.dev531981.app579990"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemId = -1;
					}
				});
	}

	/**
	 * One listener handles both OK and Cancel, telling them apart by the which argument; a back
	 * press or outside touch goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * statusText is updated before the view lookup, so the text survives to onSaveInstanceState
	 * even when the layout has no title view yet.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Caches the time view on first use; a missing view makes the call a no-op.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	// True if and only if we're playing the same playlist as the one on the screen which
	// might have been updated.
	private boolean isPlayingThisPlaylist() {
		// False whenever either side is null; playlists are matched with isSamePlaylist, not by
		// reference, so a reloaded copy of the same list still counts.
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds "title (album, artist, year)" from the parts that are present, appends the uri for
	 * remote items, and falls back to the bare uri when there is no title. The result is always
	 * wrapped in the listening_to format. Example: title T, no album, artist A, year Y gives "T
	 * (A, Y)"; a null item yields the template filled with an empty string.
	 */
	private String describeTrack(AudioItem item) {
		String result = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String album = item.album;
			String artist = item.artist;
			String year = item.year;

			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			result = item.title;
			// The parentheses are added only when at least one of album, artist or year is
			// non-empty, so a lone title stays bare.
			if (hasAlbum || hasArtist || hasYear) {
				result += " (";
				if (hasAlbum) {
					result += album;
					if (hasArtist) {
						result += ", " + artist;
					}
					if (hasYear) {
						result += ", " + year;
					}
				} else if (hasArtist) {
					result += artist;
					if (hasYear) {
						result += ", " + year;
					}
				} else if (hasYear) {
					result += year;
				}
				result += ")";
			}
			if (item.isRemote()) {
				if (result.length() > 0) {
					result += " ";
				}
				result += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			result = item.uri;
		}

		return getString(R.string.listening_to, result);
	}

	// Checks that the externally stored copy of a cached file is present.
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 &&
			new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Always OFF; both playlist broadcasts apply it to the loaded playlist, so reloading resets
	 * repeat to off.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stopping only happens once the time view exists. The view is forced visible so it does not
	 * stay hidden after an odd number of ticks.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Brings a freshly loaded playlist in line with the one the audio service is playing.
	private void syncAudioServicePlaylist(Playlist newPlaylist) {
		// Nothing happens unless both the service and the new list exist. If the service has no
		// playlist, the new one is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.ensureInitialized();
				// When the service is already on the displayed playlist, no index work is needed
				// and only the playback state is copied.
				if (!oldPlaylist.isEqualTo(playlist)) {
					// The service is playing some other playlist, so it is left alone and the new
					// list is not handed to it.
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The old list's current index is reused only if it still points at the item
					// the service is playing. Otherwise the current item is looked up in the new
					// list, first as an item and then by uri, and -1 when nothing matches.
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An invalid index, such as -1, leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the service state lets the list rows show the real play, pause or stop
				// status.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			// Every hand-over of a playlist to the service in this activity sets this same player
			// type value.
			audioService.playerType = 3;
		}
	}

	/**
	 * Every broadcast is ignored unless the service is on the displayed playlist, so playback of a
	 * different list never moves this control bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the state extra is missing or names no known state.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// Stopped resets the seek bar and time to zero, shows the play button and ends
					// blinking. The title is blanked unless it already shows the no-track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Preparing already shows the pause button because playback is about to start.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// updatePlaybackUi refreshes the time and starts the one-second poller
						// again.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so each row's status follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is applied to the seek bar when one exists; the time text is always
				// updated.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					// An empty or missing text shows the no-track string.
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					// While stopped, keep a real title from being replaced by late text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev531981.app579990.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev531981.app579990.broadcast.ERROR".equals(action)) {
				// Error text from the service replaces the title; a missing message leaves the
				// title alone.
				String message = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles results from the playlist manager service. A load or expand adopts the manager's
	 * current playlist, forces repeat off and keeps the current shuffle mode, lines it up with the
	 * audio service and redraws. A failed load falls back to a full expansion, and an expand error
	 * only hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531981.app579990.Radio165093.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service with the list
				// that was shown before this load; a service with no playlist also counts.
				boolean audioServiceHasPlaylist = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				// getPlaylistMode still reads the old list here, so the user's shuffle choice
				// carries over to the loaded one.
				Playlist.PlayMode playMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio165093_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					syncAudioServicePlaylist(playlist);
					refreshList();
					// The loaded list is written back through the manager right away.
					savePlaylist();
					// Re-hands the list even when syncAudioServicePlaylist returned early, as long
					// as the service had no list or had the old one.
					if (audioServiceHasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A paused track on this list starts blinking again after the reload.
					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev531981.app579990.Radio165093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Loading failed, so build the playlist again.
				expandPlaylist();
			} else if ("com.mivorio.dev531981.app579990.Radio165093.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption steps as a load, but without savePlaylist, because the expand
				// request already asks the manager to save afterwards.
				boolean audioServiceHasPlaylist = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio165093_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					syncAudioServicePlaylist(playlist);
					refreshList();
					if (audioServiceHasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshSpinner();
			} else if ("com.mivorio.dev531981.app579990.Radio165093.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev531981.app579990.Radio165093.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// Enum.valueOf throws on an unknown status name; only ERROR_EXPANDING has an
					// effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}

		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev531981.app579990.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}


	/**
	 * Polls the service position, shows it on the seek bar and time view, and posts itself again
	 * one second later only while the service is playing. A pause or stop therefore ends the chain
	 * after its next run. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (Radio165093.this.seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						Radio165093.this.seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						Radio165093.this.seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						Radio165093.this.seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Without a seek bar, the time view's message queue carries the next run.
						Radio165093.this.currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};


	//
	//  implement ClickListener
	//

	@Override
	public void onClick(View v) {
		// Play hands the displayed list to the service and starts it at the list's current index,
		// or 0 without a list. Pause and stop only send the matching action. Prev and next go to
		// the service when it is on this list; otherwise they only move the list's selection.
		// Shuffle toggles the mode, and repeat cycles through its modes.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					intent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL) {
					// Shuffle is a simple toggle: SEQUENTIAL turns into SHUFFLE, and any other
					// mode turns back into SEQUENTIAL.
					setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; without a
				// list it starts from OFF.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone needs telephony as well as the flag; notification and alarm need only their
			// flags.
			if (ringtoneAllowed && isPhoneCapable()) {
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onItemClick(int itemIndex) {
		// Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (itemIndex < 0)
			return;
		playTrack(itemIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the row current, then starts playback only when the adapter returns an item and the
	 * service exists. The list is handed to the service with auto-play off, and a play intent
	 * carries the index. If not yet bound, the same intent is used to bind; otherwise the control
	 * bar is refreshed at once.
	 */
	private void playTrack(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", itemIndex);
			startService(intent);
			// Dropping the cached title view makes updatePlaybackUi write the new now-playing
			// text, because it only sets the title when this field is null.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			// audioService can still be null if the binder's reference yields nothing; the code
			// below checks it before use.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Reconciles the two lists. If the service has a non-empty list that is the same
			// playlist, its instance is adopted so list and service share state. A different
			// non-empty list is left alone. An empty or missing one is replaced by the displayed
			// list.
			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist != null && oldPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(oldPlaylist)) {
						playlist = oldPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(oldPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the launch intent wins over plain auto-play. Both flags
				// are cleared so the track plays only once per launch. As in refreshList, a track
				// starts only when the service is stopped, or paused on another playlist.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				// Both flags are cleared after the first attempt, whether or not playback could
				// start.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}

		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service, points it at its cache file and starts its loader for this
	 * activity's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			Radio165093.this.cacheBound = true;
			cacheService.setCacheFile("audio_cache.dat");
			cacheService.startLoaderIfAvailable("Radio165093_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// pendingLoader is dropped with the connection, so no load waits on a service that is
			// gone.
			Radio165093.this.cacheBound = false;
			pendingLoader = null;
		}
	};

	private boolean cacheBound;

	private void restoreListPosition() {
		// Scrolls back to the row saved under "listIndex" in this activity's preferences, or to
		// the top when nothing was saved.
		SharedPreferences myPrefs = getPreferences(MODE_PRIVATE);
		if (myPrefs != null) {
			int index = myPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the list's
	 * playback state and current track. commit writes synchronously, so the values are stored
	 * before onPause returns.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences myPrefs = getPreferences(MODE_PRIVATE);
			if (myPrefs != null) {
				SharedPreferences.Editor editor = myPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute; doInBackground reads the activity's list and services
		 * through it.
		 */
		Radio165093 radio;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when the background pass changed a status and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled()) {
				if (changed && radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			if (radio.playlist != null && radio.cacheService != null) {
				boolean onWifi = NetworkState.isWifiConnected();
				boolean autoDownload = NetworkState.isConnected();

				if (radio.audioService != null) {
					boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// When the service is on another list, an empty item is used as the
					// comparison, so rows are matched against no current track.
					AudioItem audioServiceItem = samePlaylist ?
						radio.audioService.getCurrentItem() :
							AudioItem.empty();
					int numFiles = radio.playlist.size();
					// The loop re-checks isCancelled on each row so onStop's cancel stops it part
					// way.
					for (int i = 0; i < numFiles && !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean sameTrack = item.isSameAs(audioServiceItem);
						if (radio.cacheService.isDownloaded(uri)) {
							CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
							if (cacheItem.locked) {
								boolean ok = onWifi && radio.isCachedFileAvailable(cacheItem.fileName);
								if (!ok) {
									radio.cacheService.setLocked(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean ok = onWifi && radio.isCachedFileAvailable(cacheItem.fileName);
								if (ok) {
									radio.cacheService.setLocked(uri, true);
								} else {
									radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Live streams and non-downloadable items stay queued and are never
							// downloaded here.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									radio.cacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
								(!samePlaylist || !sameTrack)) {
								// Another track is playing now, so show this one as stopped.
								radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The service's current track gets its live status whether or not it was
						// downloaded.
						if (samePlaylist && sameTrack) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									radio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (radio.audioService.isPaused()) {
								radio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the lock and file checks run; changed is set for each
					// downloaded row that was unlocked, locked or reset.
					int numFiles = radio.playlist.size();
					for (int i = 0; i < numFiles && !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (radio.cacheService.isDownloaded(uri)) {
							CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
							if (cacheItem.locked) {
								boolean ok = onWifi && radio.isCachedFileAvailable(cacheItem.fileName);
								if (ok) {
									continue;
								}
								radio.cacheService.setLocked(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								boolean ok = onWifi && radio.isCachedFileAvailable(cacheItem.fileName);
								if (ok) {
									radio.cacheService.setLocked(uri, true);
								} else {
									radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService cache = radio.cacheService;
			}
			return changed;
		}
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current list, then restores the
	 * scroll position. With a bound service it runs the same auto-play rule as onServiceConnected:
	 * an explicit launch track first, else track 0 when auto-play on start is set. It plays only
	 * when the service is stopped, or paused on another list.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio165093);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean sameAudioService = audioService.isStopped() ||
					audioService.isPaused() && !samePlaylist;
				if (sameAudioService) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayOnStart) {
					// Returning here leaves autoPlayOnStart false already, so nothing is cleared.
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean sameAudioService = audioService.isStopped() ||
					audioService.isPaused() && !samePlaylist;
				if (sameAudioService) {
					playTrack(0);
				}
			}
			// Cleared after the explicit-track branch too, so one launch triggers at most one
			// auto-play.
			autoPlayOnStart = false;
		}
	}

	private void savePlaylist() {
		// Publishes the displayed list through the manager's static slot, then starts a SAVE
		// request for the same file name that load and expand use.
		Intent intent = new Intent("com.mivorio.dev531981.app579990.Radio165093.PlaylistManager.action.SAVE", null,
				this, Radio165093_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165093_playlist.json");
		Radio165093_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long ageMillis) {
		// Asks the manager to load the saved file if it is no older than ageMillis; the answer
		// comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.mivorio.dev531981.app579990.Radio165093.PlaylistManager.action.LOAD", null,
				this, Radio165093_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165093_playlist.json");
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
		startService(intent);
	}

	private boolean isPhoneCapable() {
		// A missing TelephonyManager counts as capable; otherwise any phone type other than NONE
		// does.
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String getRingtoneTypeName(int type) {
		int resId;
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before Android 6.0 there is no runtime write-settings check, so the result stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(Radio165093.this);
		}
		return result;
	}

	/**
	 * Checks in order that external storage is mounted, a list exists, the row index is valid with
	 * an item, the item is not a live stream, and a ringtone target has telephony. Each failure
	 * shows its own toast. Otherwise SetRingtoneService gets the item, the list folder and the
	 * sound type.
	 */
	private void setAsRingtone(int menuId, int type) {
		if (!isExternalStorageMounted()) {
			Toast toast = Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG);
			toast.show();
		} else if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(menuId)) {
				item = playlist.getItem(menuId);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast toast = Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG);
					toast.show();
				} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
					// Devices without telephony have no ringtone to set.
					Toast toast = Toast.makeText(this,
							getString(R.string.unable_to_set_ringtone_on_wifi),
							Toast.LENGTH_LONG);
					toast.show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		// Updates the service, the displayed list and the stored "REPEAT_MODE" preference. The
		// menu passes a null message, so only the control-bar button shows a toast.
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences audioPrefs = getAudioPreferences();
		if (audioPrefs != null) {
			SharedPreferences.Editor editor = audioPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private SharedPreferences getAudioPreferences() {
		// Repeat and shuffle choices are kept in this shared preferences file rather than in the
		// activity's own preferences.
		return getSharedPreferences("com.mivorio.dev531981.app579990.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.PlayMode getPlaylistMode() {
		// Falls back from the displayed list's mode to the service's mode, and then to SEQUENTIAL
		// when neither exists.
		Playlist.PlayMode playMode = null;
		if (playMode == null) {
			if (playlist != null) {
				playMode = playlist.playMode;
			} else {
				if (audioService != null) {
					playMode = audioService.getPlayMode();
				} else {
					playMode = Playlist.PlayMode.SEQUENTIAL;
				}
			}
		}
		return playMode;
	}

	private void setPlaylistMode(Playlist.PlayMode mode, String message) {
		if (playlist != null) {
			playlist.playMode = mode;
		}
		// The service's list is updated too, in case it is a different instance from the displayed
		// one, so shuffle takes effect on the running playback.
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.playMode = mode;
		}
		SharedPreferences audioPrefs = getAudioPreferences();
		if (audioPrefs != null) {
			SharedPreferences.Editor editor = audioPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		// Empty or null messages show nothing; the Toast is created once with empty text and then
		// reused.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	//
	//  implement Activity
	//


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio165093_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int secondaryColor) {
		// White counts as no swatch color, so the control bar keeps its background in that case.
		if (color != Color.WHITE) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(secondaryColor);
	}

	private void applyToolbarTheme(int secondaryColor) {
		// The tint comes from the secondary swatch color unless it is white, else from the toolbar
		// theme's primary color when a theme resolves. The accent color uses that tint as its
		// fallback. onCreate passes white, so the first tint comes from the theme or the default.
		int themeCode = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);

		if (secondaryColor != Color.WHITE) {
			controlColor = secondaryColor;
		} else if (themeCode != 0) {
			controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeCode));
		}
		controlColorAccent = controlColor;
		themeCode = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (themeCode != 0) {
			controlColorAccent = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeCode), controlColor);
		}
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(controlColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(controlColor);
		}
		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner into the content ad layout again once the base class's delayed ad load
		// has run.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen started by requestWriteSettingsThenSet. When access
		// was granted and a request is still pending, the flow moves on to the storage step;
		// otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionItemId != -1) {
					requestStorageThenSet(permissionRequestCode, permissionItemId);
				}
			} else {
				permissionRequestCode = -1;
				permissionItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onBackPressed() {
		super.onBackPressed();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio165093_activity_title);

		// The control-bar stub is filled with the radio controls layout before the buttons are
		// looked up, since they live in that layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID, the inflated layout keeps the id from its own root.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// The layout is expected to contain the recycler; the scroll position helpers use the
		// layoutManager created here.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppIndex(this);
		}
		boolean showTrackInfo = false;
		// Restores dialog and menu state. A pending info fetch counts as showing track info, which
		// later picks a zero max age for the playlist load.
		if (savedInstanceState != null) {
			boolean wasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowing;
			showTrackInfo = wasShowing;
			lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// A launch intent may name a track to play once; a notification launch turns off plain
			// auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play applies only to a fresh launch that did not come from a notification.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// If the manager is idle, an expandable list is loaded from the saved file and other lists
		// are built from the resource arrays and shown at once. If the manager is busy, no new
		// request is started; only the flags and spinner are restored, and the result arrives by
		// broadcast.
		if (!Radio165093_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio165093_track_types, R.array.Radio165093_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// We are interested in a saved version of the file
				loadPlaylist(showTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio165093/radio_playlist_9";
				builder = builder.fromResources(this,
					R.array.Radio165093_track_files,
					R.array.Radio165093_track_titles,
					R.array.Radio165093_track_descriptions,
					R.array.Radio165093_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.playMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio165093_track_types,
					R.array.Radio165093_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio165093_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The rotation is recorded when the display is available; it stays -1 otherwise.
			rotation = display.getRotation();
		}

		applyToolbarTheme(Color.WHITE);
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer and cancels any info fetch so no callback touches views after
		// destruction.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved each time the screen leaves the foreground, so refreshList
		// can restore it later.
		saveListPosition();
		retained = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 apply the chosen sound to the stored row when the first result is a grant.
		// Other codes go to the base class. The pending state is cleared after any result.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists react. An EXPANDED manager status triggers a fresh expansion,
		// SAVED reloads a file up to a day old, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio165093_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
		// Marks the instance as retained through a configuration change; onPause resets it.
		retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);
		// Binds with a START intent unless a bind is already in place or pending; the connection
		// callback then reconciles the lists and may auto-play.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev531981.app579990.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			// Registers the playback, ringtone and playlist receivers; onStop unregisters all
			// three, so none leak past a stop.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev531981.app579990.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev531981.app579990.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev531981.app579990.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app579990.Radio165093.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev531981.app579990.Radio165093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev531981.app579990.Radio165093.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev531981.app579990.Radio165093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev531981.app579990.Radio165093.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Refreshes the control bar, which does nothing until a service on this list is connected.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio165093_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding resets both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so the next start looks them up again and forces a title
		// refresh.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the same keys that onCreate restores. The track-info scroll offset is read only
		// while that dialog is showing.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadStatusUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	//
	//  Menu stuff
	//

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is pinned as an always-visible action. Refresh is kept only when the list is
		// expandable, and a spinner requested before the menu existed is started now that the item
		// exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.share:
				// Prefers the service's now-playing text and the remote uri. Otherwise it
				// describes the current item of the displayed list, and it falls back to the app
				// name when neither gives text.
				String nowPlayingMessage = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 &&
						!text.equals(getString(R.string.no_track))) {
						nowPlayingMessage = getString(R.string.listening_to, text);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlayingMessage.length() > 0) {
							nowPlayingMessage += " ";
						}
						nowPlayingMessage += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingMessage = describeTrack(playlist.getCurrentItem());
				}
				if (nowPlayingMessage.length() == 0) {
					nowPlayingMessage = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingMessage);
				startActivity(intent);
				result = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
			default:
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
    	// The group id chooses the action and the item id is the playlist row index set in
    	// onCreateContextMenu; an id of -1 goes straight to the base class.
    	int menuId = item.getItemId();
    	if (menuId != -1) {
    		int menuGroupId = item.getGroupId();
    		switch (menuGroupId) {
    		// Each sound type checks write-settings first; once that is granted, the storage step
    		// follows.
    		case 1: // Make ringtone
    			if (ringtoneAllowed) {
    				if (canWriteSettings()) {
    					requestStorageThenSet(1, menuId);
    				} else {
    					requestWriteSettingsThenSet(1, menuId);
    				}
    			}
    			break;
    		case 2: // Make notification
    			if (notificationAllowed) {
    				if (canWriteSettings()) {
    					requestStorageThenSet(2, menuId);
    				} else {
    					requestWriteSettingsThenSet(2, menuId);
    				}
    			}
    			break;
    		case 3: // Make alarm
    			if (alarmAllowed) {
    				if (canWriteSettings()) {
    					requestStorageThenSet(3, menuId);
    				} else {
    					requestWriteSettingsThenSet(3, menuId);
    				}
    			}
    			break;
    		case 4: // Share
    			// Shares the description of the long-pressed row rather than the playing track.
    			String nowPlayingMessage = "";
    			Intent intent = null;
    			if (shareAllowed) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuId);
						if (audioItem != null) {
							nowPlayingMessage = describeTrack(audioItem);
							if (nowPlayingMessage.length() == 0) {
								nowPlayingMessage = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
    			}
    			break;
    		case 6: // Track information
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuId);
					if (audioItem != null) {
						// pendingItem must be set before showDialog, because onPrepareDialog reads
						// it to start the fetch.
						pendingItem = audioItem;
						showDialog(DIALOG_TRACK_METADATA);
					}
				}
    			break;
    		// Builds a PendingIntent that plays the row through AudioService with the list id, the
    		// manager prefix and an intent to reload the saved playlist. The download then fires
    		// it when done, either through the bound cache service or a DOWNLOAD intent. Fresh
    		// request codes keep these PendingIntents from matching earlier ones.
    		case 11: // Download and play
    			if (playlist != null) {
    				AudioItem audioItem = playlist.getItem(menuId);
    				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int pendingId = RequestCodes.next();
 						Playlist playlistCopy = playlist;
 						final String title = audioItem.title;
 						final Intent playIntent = new Intent("com.mivorio.dev531981.app579990.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", menuId);
						playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
						if (playlistCopy != null) {
							playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_ID", playlistCopy.id);
						}
						playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_MANAGER_PREFIX", Radio165093_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev531981.app579990.extra.TITLE", title);
						}
 						Intent expandIntent = Radio165093_PlaylistManager.createLoadIntent(this, "Radio165093_playlist.json");
						playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
							RequestCodes.next(), expandIntent, 0));
						final PendingIntent pendingActivity = PendingIntent.getService(this, pendingId, playIntent, 0);
						if (pendingActivity != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, pendingActivity);
							} else {
			    				final Intent serviceIntent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD", null,
			    					getApplicationContext(), AudioCacheService.class);
			    				serviceIntent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
			    				serviceIntent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", true);
			    				serviceIntent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY_INTENT", pendingActivity);
								startService(serviceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
    						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
    				}
    			}
    			break;
    		case 12: // Download
    			if (playlist != null) {
    				AudioItem audioItem = playlist.getItem(menuId);
    				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
    					// Without a bound cache service the download is requested by intent, with
    					// auto-play off.
    					if (cacheService == null) {
		    				Intent downloadIntent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    				downloadIntent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
		    				downloadIntent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", false);
		    				startService(downloadIntent);
    					} else {
    						cacheService.downloadFile(audioItem.uri);
    					}
    				}
    			}
    			break;
    		case 13: // Cancel download
    			// Cancelling needs a bound cache service; otherwise the item is ignored.
    			if (playlist != null && cacheService != null) {
    				AudioItem audioItem = playlist.getItem(menuId);
    				if (audioItem != null) {
	    				cacheService.cancelDownload(audioItem.uri);
    				}
    			}
    			break;
    		case 14: // Play sequentially
    		case 15: // Play shuffled
				playTrack(menuId);
				getEventName();
				getActivityTitleForAnalytics();
    			break;
    		case 16: // Pause
    			// Pause and stop act only when the row is the current track of the list the
    			// service is playing.
    			if (audioService != null && playlist != null &&
    				playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
    				audioService.playerType = 3;
    				audioService.setAutoPlay(false);
    				Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
    						this, audioService.getClass());
    				startService(pauseIntent);
    			}
    			break;
    		case 17: // Stop
    			if (audioService != null && playlist != null &&
    				playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
    				audioService.playerType = 3;
    				audioService.setAutoPlay(false);
    				Intent stopIntent = new Intent(audioService.getStopAction(), null,
    						this, audioService.getClass());
    				startService(stopIntent);
    			}
    			break;
    		case 18: // Stop and remove from cache
    			// For the playing row it stops playback and resets the stored progress to 0; for
    			// another row it only resets the progress, which needs the cache service.
    			if (audioService != null && playlist != null) {
    				boolean removed = false;
    				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
    					audioService.playerType = 3;
    					audioService.setAutoPlay(false);
    					audioService.stopPlayback();
    					if (cacheService != null) {
    						cacheService.setProgress(playlist.getUri(menuId), 0);
    					}
    					removed = true;
    				} else if (cacheService != null) {
    					cacheService.setProgress(playlist.getUri(menuId), 0);
    					removed = true;
    				}
    				if (removed) {
    					RecyclerView.Adapter adapter = recyclerView.getAdapter();
    					if (adapter != null) {
    						adapter.notifyDataSetChanged();
    					}
    				}
    			}
    			break;
    		case 19: // Delete
    			if (playlist != null) {
    				AudioItem audioItem = playlist.getItem(menuId);
    				if (audioItem != null) {
    					// Deleting falls back to a DELETE intent when the cache service is not
    					// bound.
    					if (cacheService == null) {
		    				Intent deleteIntent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    				deleteIntent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
		    				startService(deleteIntent);
    					} else {
    						cacheService.deleteCachedFile(audioItem.uri);
    					}
    				}
    			}
    			break;
    		default:
    			return super.onContextItemSelected(item);
    		}
    		return true;
    	} else {
    		return super.onContextItemSelected(item);
    	}
    }

	//
	//  Life cycle
	//

	private void expandPlaylist() {
		// Seeds the manager with an empty list carrying this activity's folder, source, modes and
		// id. It then sends the resource array ids and file name with save-after-expanding set,
		// and shows the spinner. The result arrives as PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.mivorio.dev531981.app579990.Radio165093.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio165093_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio165093/radio_playlist_9";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();
		Radio165093_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165093_track_files);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165093_track_titles);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165093_track_descriptions);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165093_track_types);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165093_playlist.json");
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	protected LinearLayoutManager layoutManager;

	private void showRefreshSpinner() {
		// With no menu item yet, the request is remembered and onCreateOptionsMenu starts the
		// spinner later.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void updatePlaybackUi() {
		// Works only when the service plays this list. The title is written only when the cached
		// view was dropped, the time shows the position or "0:00", and while playing the
		// one-second poller is posted.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing this list; otherwise the play button shows.
		boolean isAudioPlaying = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isAudioPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isAudioPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewHtml(String html) {
		// True for a non-null uri that differs from the last stored bad status uri.
		return html != null && !html.equals(lastBadStatusUrl);
	}

	/**
	 * Called from task callbacks, so all UI work is posted to the handler. It clears the running
	 * fetch, closes the progress dialog, fills the dialog fields and shows the track-info dialog.
	 * Artist, album and year are always emptied.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo stats) {
		infoTask = null;
		pendingItem = null;
		final Handler h = handler;
		if (h != null) {
			h.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_TRACK_METADATA);

					String statsText = "";
					// The empty stats object is matched by reference; with no stats only the item
					// title is shown and the stats section stays empty.
					if (stats == null || stats == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
					} else {
						String lineSeparator = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator +
								lineSeparator + stats.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero online field selects the online text. Listeners, peak, maximum
						// and bitrate follow, one per line.
						statsText = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
						statsText += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator;
						statsText += getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator;
						statsText += getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator;
						statsText += getString(R.string.metadata_bitrate, stats.bitrate);
					}

					trackInfoShoutcast = statsText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}


	//
	//  implement Dialog
	//

	@Override
	protected Dialog onCreateDialog(int id) {
		// The progress dialog's cancel stops the running fetch and removes the dialog. The info
		// dialog keeps its inflated view in trackInfoView, and OK or cancel clear showingTrackInfo
		// so it is not restored after recreation.
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_METADATA:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_METADATA);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
				.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title shows the track_has_no_title string.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}
				// Artist, album, year, stats and description repeat one pattern: heading, divider
				// and text are all shown with the text, or all hidden.
				View heading, line;
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// The scroll is posted so it runs after layout, when the restored
							// offset can apply to the measured text.
							scrollview.post(new Runnable() {
								@Override
								public final void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_METADATA) {
			// Without an item to fetch, an error toast is posted and no task starts.
			if (pendingItem == null) {
				if (handler != null) {
					handler.post(new Radio165093ErrorToastRunnable(this));
				}
				return;
			}

			final AudioItem finalItem = pendingItem;
			if (finalItem.type.isLiveStream()) {
				// A live stream whose uri matches the stored bad uri skips the network task and
				// shows the dialog with empty stats.
				if (isNewHtml(finalItem.uri)) {
					pendingItem = finalItem;
					MetadataTask task = new MetadataTask(new Radio165093DownloadListener(this, finalItem));
					infoTask = task;
					task.execute(finalItem.uri);
				} else {
					showTrackInfo(finalItem, ShoutcastInfo.empty());
				}
			} else {
				pendingItem = finalItem;
				TrackInfoCallback listener = new Radio165093TrackInfoCallback(this, finalItem);

				if (finalItem.isAsset()) {
					AssetInfoTask audioTask = new AssetInfoTask(listener);
					infoTask = audioTask;
					try {
						String fileName = finalItem.uri;
						// Assets are opened under the list folder. For example, a uri of a.mp3
						// with the default folder opens Radio165093/radio_playlist_9/a.mp3.
						String folder = playlist != null ? playlist.folder : "Radio165093/radio_playlist_9";
						if (folder != null && !"".equals(folder)) {
							fileName = folder + "/" + fileName;
						}
						AssetFileDescriptor afd =
							this.getAssets().openFd(fileName);
						audioTask.execute(afd);
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Radio165093TrackInfoRunnable(this, finalItem));
						}
					}
				} else {
					HtmlInfoTask task = new HtmlInfoTask(listener);
					infoTask = task;
					task.execute(finalItem.uri);
				}
			}
		}
	}

}
