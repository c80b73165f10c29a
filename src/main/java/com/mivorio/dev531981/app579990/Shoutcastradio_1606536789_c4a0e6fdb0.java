/*
 * Shows one radio playlist as a list with a play, pause and stop bar, and drives playback through
 * a bound AudioService. The playlist is either built in place from four resource arrays or loaded
 * or expanded by the playlist manager service, which reports back through local broadcasts. Three
 * receivers keep the title, time, blinking time view, play and pause buttons and list rows in step
 * with the service, but only while the service plays this activity's playlist. onStart binds the
 * service and registers the receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so every start is paired with one stop. Long-pressing a track offers a track-info dialog
 * filled by a background fetch, ringtone, notification or alarm setting behind a chain of
 * permission prompts, and sharing; the pending* fields carry such a request across those prompts.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * Implements the control-bar click listener and the playlist adapter's row-click and context-menu
 * callbacks, so taps on buttons and rows and long presses on rows all come back to this activity.
 */
public class Shoutcastradio_1606536789_c4a0e6fdb0 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	//<editor-fold desc="Inner classes">
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is dropped while the service has no playlist or plays a different one,
		 * so this screen never shows another list's playback. The branches below update the
		 * control bar in place; the recycler rows are redrawn only after a state change.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 0);
				// The state extra must hold the exact name of a PlaybackState constant, because
				// valueOf accepts nothing else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the pause button at once and resets the seek bar and time to
					// zero, so a new track does not flash the previous track's position.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// updatePlaybackUi restarts the one-second position polling, which stops
					// rescheduling itself whenever playback is not running.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Stopping the blinker leaves the time view in whatever visibility its last
					// toggle set.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.stop();
						}
						break;
					// After a stop the title is blanked unless it already holds the no-track text,
					// so that message stays on screen.
					case Stopped:
						resetSeekBarAndTime();
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Rows are redrawn after each state change so the playing marker in the list
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED".equals(action)) {
				// The same position value drives both the seek bar and the time text. seekBar is
				// cleared in onStop and may not be found again, so the else branch updates only
				// the text.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}

			} else if ("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track message. Non-empty text that arrives while the
				// service is stopped is blanked instead, unless the title already shows no-track:
				// with status "Song A" and new text "Song B" while stopped, the title becomes "".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);

			} else if ("com.mivorio.dev531981.app579990.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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
	 * Reacts to the playlist manager's answers. Loaded and expanded playlists replace the field
	 * and are handed to the service when it was already on this list, not-loaded triggers a
	 * rebuild by expansion, and an expansion error only stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playingCurrentTrack;
			Playlist.RepeatMode repeatMode;
			Playlist.PlayMode playMode;
			Playlist playlist;

			if ("com.mivorio.dev531981.app579990.Shoutcastradio_1606536789_c4a0e6fdb0.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the field is replaced, so it compares against the old
				// playlist. It is also true when the service holds no playlist yet.
				playingCurrentTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Shoutcastradio_1606536789_c4a0e6fdb0.this.playlist));
				// Repeat mode comes from getRepeatMode, so a loaded playlist always starts with
				// repeat OFF. Play mode is read from the outgoing playlist before the field
				// changes, so shuffle survives the reload.
				repeatMode = Shoutcastradio_1606536789_c4a0e6fdb0.getRepeatMode();
				playMode = getPlayMode();
				// The manager hands the loaded playlist over through a static slot instead of the
				// broadcast; null means nothing usable was loaded and the whole update is skipped.
				playlist = Shoutcastradio_1606536789_c4a0e6fdb0_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Shoutcastradio_1606536789_c4a0e6fdb0.this.playlist = playlist;
					Shoutcastradio_1606536789_c4a0e6fdb0.this.playlist.repeatMode = repeatMode;
					Shoutcastradio_1606536789_c4a0e6fdb0.this.playlist.playMode = playMode;
					// Moves the current index to the track the service is playing and gives the
					// playlist to the service, before the list is redrawn with it.
					setPlaylistFromService(Shoutcastradio_1606536789_c4a0e6fdb0.this.playlist);
					refreshList();
					// Saved straight after loading, which also registers this instance as the
					// manager's current playlist.
					savePlaylist();
					// When the service was on this list it takes the new instance, so next and
					// previous walk the refreshed tracks.
					if (playingCurrentTrack) {
						audioService.setPlaylist(Shoutcastradio_1606536789_c4a0e6fdb0.this.playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A paused service must not leave the time view blinking after a reload.
					if (Shoutcastradio_1606536789_c4a0e6fdb0.this.audioService != null && isPlayingCurrentPlaylist() &&
							Shoutcastradio_1606536789_c4a0e6fdb0.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Shoutcastradio_1606536789_c4a0e6fdb0.this.blinker != null) {
							Shoutcastradio_1606536789_c4a0e6fdb0.this.blinker.stop();
						}
					}
				}

			} else if ("com.mivorio.dev531981.app579990.Shoutcastradio_1606536789_c4a0e6fdb0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy could be used, so the playlist is rebuilt from the resource
				// arrays; the spinner is shown until EXPANDED or an expansion error arrives.
				expandPlaylist();

			} else if ("com.mivorio.dev531981.app579990.Shoutcastradio_1606536789_c4a0e6fdb0.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as PLAYLIST_LOADED but without savePlaylist, because
				// expandPlaylist already asks the manager to save after expanding.
				playingCurrentTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Shoutcastradio_1606536789_c4a0e6fdb0.this.playlist));
				repeatMode = Shoutcastradio_1606536789_c4a0e6fdb0.getRepeatMode();
				playMode = getPlayMode();
				playlist = Shoutcastradio_1606536789_c4a0e6fdb0_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Shoutcastradio_1606536789_c4a0e6fdb0.this.playlist = playlist;
					Shoutcastradio_1606536789_c4a0e6fdb0.this.playlist.repeatMode = repeatMode;
					Shoutcastradio_1606536789_c4a0e6fdb0.this.playlist.playMode = playMode;
					setPlaylistFromService(Shoutcastradio_1606536789_c4a0e6fdb0.this.playlist);
					refreshList();
					if (playingCurrentTrack) {
						audioService.setPlaylist(Shoutcastradio_1606536789_c4a0e6fdb0.this.playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when no playlist came back, so it never spins forever
				// after an expansion.
				hideRefreshAction();

			} else if ("com.mivorio.dev531981.app579990.Shoutcastradio_1606536789_c4a0e6fdb0.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be the exact name of a PlaylistStatus constant for
				// valueOf; only ERROR_EXPANDING changes the screen.
				String status = intent.getStringExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	//</editor-fold>

	//<editor-fold desc="Defaults">
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Keys in the shared preference file from getPrefs, written when the user changes play or
	 * repeat mode.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Keys in the activity's own preferences, written by saveListState next to the scroll
	 * position.
	 */
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYER_STATE = "playerState";
	/**
	 * These request codes equal the audio types 1, 2 and 3 used as context-menu groups, because
	 * setAudioAsSound passes the audio type itself as the permission request code.
	 */
	private static final int PERMISSION_RESPONSE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int PERMISSION_RESPONSE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	private static final int PERMISSION_RESPONSE_EXTERNAL_STORAGE_FOR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * sound request when it returns.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Group id for the track-info item; it must differ from groups 1 to 4 and 11 to 19 handled in
	 * onContextItemSelected.
	 */
	private static final int TRACKS_MENU_GROUP_ID = 6;
	/**
	 * Both the resource-built and the expanded playlist take this folder.
	 */
	private static final String PLAYLIST_NAME = "Shoutcastradio_1606536789_c4a0e6fdb0/radio_playlist_14";
	//</editor-fold>

	//<editor-fold desc="Fields">
	private static boolean sharedFlag = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the "material"
	 * key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * -1 means not resolved yet; onCreate fills it from AppUtils.getAppIndex, and share texts use
	 * it to look up the app name.
	 */
	int colorIndex = -1;
	/**
	 * Mirror of the last title passed to setTrackTitle. It is saved with the instance state and
	 * compared with the no-track text to decide when the title may be blanked.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * A sound request waiting on a permission answer: the audio type (1 ringtone, 2 notification,
	 * 3 alarm) and track index. -1 in both means nothing pending; every outcome of the prompts
	 * resets them.
	 */
	private int pendingAudioType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast statusToast = null;
	private int toolbarColor = -536870913;
	private int toolbarAccentColor = -536870913;
	private int swatchColor;
	/**
	 * audioServiceBinding is set before bindService and audioServiceBound when the connection
	 * arrives; onStart checks both so a second start before the connection does not bind again.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareInOptionsMenu = false;
	/**
	 * The visibility the blinker gives the time view on its next tick; it flips on every tick.
	 */
	private boolean titleVisible = false;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Created with no looper argument, so it posts to the thread that builds the activity;
	 * callbacks from the background info tasks use it to touch views there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick shows or hides the time view, giving the blinking time display.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});
	/**
	 * Polls the service position into the seek bar and time text and reschedules itself after 1000
	 * ms only while the service reports playing, so the loop ends by itself after a pause or stop.
	 * A position of -1 means the service has none and the text shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int position;
				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Track index from the "AutoPlayTrack" intent extra; it is played once, either by refreshList
	 * or by onServiceConnected, whichever runs with both playlist and service present, and then
	 * reset to -1.
	 */
	private int autoPlayTrackIndex = -1;
	private ActivityTask cacheLoader;
	private boolean cacheBound;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner is requested before the menu exists; onCreateOptionsMenu shows it once
	 * refreshMenuItem is known.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh menu item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	int trackInfoScrollY;
	/**
	 * Rotation of the default display recorded once in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	private AudioCacheService audioCacheService;
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from the notification; it lets the first
	 * track start once the service connects.
	 */
	private boolean autoPlayOnStart;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Shoutcastradio_1606536789_c4a0e6fdb0.PlaylistCacheTask playlistCacheTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched, non-null from the menu choice until the fetch ends.
	 * It is saved with the instance state, and its presence makes onCreate ask for a playlist load
	 * with a zero age.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last stream whose status fetch gave no result; a repeat request for it skips the
	 * network. Volatile because the fetch callback writes it and the UI thread reads it.
	 */
	volatile String lastBadStatusUrl;
	/**
	 * True while the track-info dialog is open; cleared by OK or cancel and saved, so a recreated
	 * activity keeps it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	//</editor-fold>

	//<editor-fold desc="Activity lifecycle">
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Shoutcastradio_1606536789_c4a0e6fdb0_activity_title);
		// The control bar stub is inflated with the radio controls layout; if inflation yields no
		// view, the stub is hidden.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// An inflated id of View.NO_ID keeps the id set in the inflated layout's root.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not cached and all route their clicks to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The playlist adapter is attached later by refreshList, once a playlist exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoreFromSavedState = false;

		if (colorIndex == -1) {
			colorIndex = AppUtils.getAppIndex(this);
		}

		// Keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending info item means a fetch was cut off by recreation; it makes the
			// playlist load below use a zero age.
			if (trackInfoItem != null) {
				restoreFromSavedState = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The last title is shown at once, before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play is allowed only for a fresh launch; a restored or notification-opened screen
		// keeps whatever is playing.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// Starts only one playlist job at a time. An expandable playlist is loaded from its saved
		// json, with a maximum age of one day (24*60*60*1000 = 86,400,000 ms) or 0 when track info
		// is shown or was being fetched; otherwise the playlist is built right here.
		if (!Shoutcastradio_1606536789_c4a0e6fdb0_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1606536789_c4a0e6fdb0_track_types,
					R.array.Shoutcastradio_1606536789_c4a0e6fdb0_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad(showingTrackInfo || restoreFromSavedState ? 0 : 24 * 60 * 60 * 1000);
			} else {
				// The in-place playlist uses the same folder, id, play mode and repeat OFF that
				// expandPlaylist gives, so both routes produce matching playlists.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = PLAYLIST_NAME;
				builder = builder.fromResources(this, R.array.Shoutcastradio_1606536789_c4a0e6fdb0_track_files,
						R.array.Shoutcastradio_1606536789_c4a0e6fdb0_track_titles, R.array.Shoutcastradio_1606536789_c4a0e6fdb0_track_descriptions,
						R.array.Shoutcastradio_1606536789_c4a0e6fdb0_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.playMode = getPlayMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// The manager is already busy; its broadcast will deliver the playlist. A fresh start
			// works out expandability here, while a restored one took it from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1606536789_c4a0e6fdb0_track_types,
						R.array.Shoutcastradio_1606536789_c4a0e6fdb0_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Shoutcastradio_1606536789_c4a0e6fdb0_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys then change the music stream instead of the ringer.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load banner ad
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// get current rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the primary color from the toolbar theme.
		applyToolbarColor(-1);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Kept so a recreated activity knows a track-info fetch was still running.
		if (trackInfoItem != null) {
			// we're getting track information
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadStatusUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The info dialog's scroll offset is captured only while it is open, so onPrepareDialog
		// can scroll back after rotation.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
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

	@Override
	public void onStart() {
		super.onStart();
		// Read on every start so a changed preference takes effect on return.
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to audio service
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev531981.app579990.audio.action.START", null, this, AudioService.class);
			// Player type 3 is the value this activity gives audioService.playerType everywhere.
			intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// register Audio Service receiver
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev531981.app579990.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev531981.app579990.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// register set receiver
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531981.app579990.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// register PlaylistManager receiver
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app579990.Shoutcastradio_1606536789_c4a0e6fdb0.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531981.app579990.Shoutcastradio_1606536789_c4a0e6fdb0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531981.app579990.Shoutcastradio_1606536789_c4a0e6fdb0.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531981.app579990.Shoutcastradio_1606536789_c4a0e6fdb0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531981.app579990.Shoutcastradio_1606536789_c4a0e6fdb0.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Returns at once if the service has not connected yet; onServiceConnected repeats this
		// call.
		updatePlaybackUi();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from the background, an expandable list is refreshed: an EXPANDED status triggers a
		// new expansion and a SAVED status a load with a one-day age.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Shoutcastradio_1606536789_c4a0e6fdb0_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Persists the scroll position, playback state and current index before leaving the
		// foreground.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Shoutcastradio_1606536789_c4a0e6fdb0_PlaylistManager.isSavingOrExpanding(this)) {
			// don't save the list until current save/expand has finished
			savePlaylist();
		}
		// The cache pass is cancelled so it does not keep running against a stopped activity.
		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		// unbind audio service
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// unregister receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulled so they are looked up again; a null trackTitleView also makes updatePlaybackUi
		// reload the title from the service.
		trackTitleView = null;
		seekBar = null;

		// The spinner is hidden so a later start does not find it expanded.
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// A running info fetch is cancelled so its callback does not post to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarIconInk) {
		// -1 means no swatch; otherwise the control bar background takes the swatch color before
		// the controls are tinted.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColor(toolbarIconInk);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1606536789_c4a0e6fdb0_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				// With permission granted, a stored request resumes; setAudioAsSound then clears
				// or keeps the pending fields. Without it, the request is dropped.
				if (canWriteSettings()) {
					if (pendingAudioType != -1 && pendingTrackIndex != -1) {
						setAudioAsSound(pendingAudioType, pendingTrackIndex);
					}
				} else {
					pendingAudioType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	//</editor-fold>

	//<editor-fold desc="onClick listener">
	@Override
	public void onClick(View v) {
		// Clicks without a view are ignored.
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play) {
			// Play hands this playlist to the service and starts at its current index, or 0 when
			// there is no playlist; nothing happens until the service is connected.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
			// Anything other than SEQUENTIAL, including shuffle, turns shuffle off.
			Playlist.PlayMode playMode = getPlayMode();
			if (playMode == Playlist.PlayMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
			// cycle starts from OFF and goes to ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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
	//</editor-fold>

	//<editor-fold desc="Options menu">
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item stays in the menu only when shareInOptionsMenu is set, and then always
		// shows as an action with the share icon.
		if (shareInOptionsMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept for showRefreshAction and hideRefreshAction; a spinner requested
		// before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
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
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
				break;

			// Repeat choices count as handled only when there is a playlist to change.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saves the scroll position, then rebuilds the playlist by expansion and shows the
			// spinner.
			case R.id.refresh:
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share:
				// get message to share
				String message = "";

				// The message is built in order: the service's now-playing title, unless it is the
				// no-track text, with the URI added for remote items; otherwise the current local
				// track; otherwise the app name. For example, title "Morning Mix" on a remote
				// stream gives the listening text for "Morning Mix" followed by a space and the
				// stream URI.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildListeningText(playlist.getCurrentItem());
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppUtils.getAppName(this, colorIndex));
				}

				// send share intent
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		// Menu item ids carry the track index and group ids carry the action; an id of -1 is not a
		// track and goes to the base class.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info stores the item and opens progress dialog 3, whose onPrepareDialog starts the
		// fetch.
		if (groupId == TRACKS_MENU_GROUP_ID) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			// Groups 1 to 3 set a ringtone, notification or alarm sound. Write-settings permission
			// (needed from API 23 up) is checked first; without it the user is asked and
			// onActivityResult resumes the request.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAudioAsSound(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;

			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setAudioAsSound(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;

			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setAudioAsSound(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;

			// Shares one chosen track; missing playlist or item gives an error toast instead.
			case 4:
				// share
				if (shareEnabled) {
					intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String message = buildListeningText(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppUtils.getAppName(this, colorIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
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

			// Download-then-play builds a PendingIntent that starts AudioService with the play
			// action, track, playlist id, manager prefix, title and a nested PendingIntent to
			// reload the saved json playlist, so playback can start later without this activity.
			// Each PendingIntent gets its own code from RequestCodes.next(), so they stay
			// distinct.
			case 11:
				// download this track and play it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev531981.app579990.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_MANAGER_PREFIX",
								Shoutcastradio_1606536789_c4a0e6fdb0_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev531981.app579990.extra.TITLE", title);
						}
						Intent loadIntent = Shoutcastradio_1606536789_c4a0e6fdb0_PlaylistManager.createLoadIntent(this,
								"Shoutcastradio_1606536789_c4a0e6fdb0_playlist.json");
						playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// is sent as a start command with the URI, autoplay flag and
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
							} else {
								intent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// download this track, don't play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Only downloadable items that are not live streams can be saved.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; there is no start-command route here.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				// play this track
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// pause playing
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17:
				// stop playing
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 18:
				// reset progress
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Reached for every handled group, even when the action did nothing.
		return true;
	}

	/**
	 * Builds the share text as the title followed by the artist, album and year present, then the
	 * URI for remote items. Artist "A" and year "1999" with no album give "Song (A, 1999)". With
	 * no title only the URI is used, and with neither the listening text wraps an empty string.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String message;
		message = "";
		String title;
		if (audioItem != null && (title = audioItem.title) != null && title.length() > 0) {
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if (hasArtist || hasAlbum || hasYear) {
				title += " (";
				if (hasArtist) {
					title += artist;
					if (hasAlbum) {
						title += ", " + album;
					}
					if (hasYear) {
						title += ", " + year;
					}
				} else if (hasAlbum) {
					title += album;
					if (hasYear) {
						title += ", " + year;
					}
				} else if (hasYear) {
					title += year;
				}
				title += ")";
			}
			if (audioItem.isRemote()) {
				if (title.length() > 0) {
					title += " ";
				}
				title += audioItem.uri;
			}
			message = title;
		} else {
			String url;
			if (audioItem != null && (url = audioItem.uri) != null && url.length() > 0) {
				message = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, message);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The info view is inflated once and kept in trackInfoView so onPrepareDialog can fill
			// it; both OK and cancel clear showingTrackInfo.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case 3:
				// Cancelling the progress dialog aborts the fetch and discards the dialog, but
				// only when a fetch is still running.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Called when a stream status fetch ends. The pending fetch state is cleared at once, and the
	 * dialog swap is posted to the handler because the callback's thread is not known.
	 */
	void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcast;
					// The empty() result is compared by reference; it arrives for a URL that
					// failed before and when a fetch returned nothing, and it leaves the status
					// section blank.
					if (info != null && info != ShoutcastInfo.empty()) {
						String lineFeed = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// The stream's song title goes under the item title after two line
							// breaks.
							trackInfoTitle = item.title + lineFeed + lineFeed + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Five lines: online or offline, current and unique listeners, peak
						// listeners, maximum listeners and bitrate.
						shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineFeed +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineFeed +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineFeed +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineFeed +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// Streams never show artist, album or year, so those sections stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null URL other than the last one whose status fetch failed; null gives
	 * false.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadStatusUrl);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section, artist, album, year, stream status and description, is shown with
				// its heading and divider only when its text is non-empty, and hidden entirely
				// otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the restored
							// offset can be reached.
							final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								sv.post(new Runnable() {
									@Override
									public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}

				}
				break;

			case 3:
				// Opening dialog 3 starts the fetch for the stored item; live streams ask for
				// stream status, asset files and other URLs for tag info.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream that failed last time is not fetched again and shows the dialog
						// with empty status at once.
						if (!isNewHtml(item.uri)) {
							showTrackInfoDialog(item, ShoutcastInfo.empty());
							break;
						}
						trackInfoItem = item;
						MetadataTask.DownloadListener listener = new MetadataTask.DownloadListener() {
							@Override
							public void onError(String urlString, int code) {
								// Every failure is followed by a null result, handled below.
							}

							@Override
							public void onInfoDownloaded(ShoutcastInfo info) {
								// A null result marks this URL as bad so the next request skips
								// the network.
								if (info == null) {
									lastBadStatusUrl = item.uri;
								}
								showTrackInfoDialog(item, info != null ? info : ShoutcastInfo.empty());
							}
						};
						MetadataTask metadataFetchTask = new MetadataTask(listener);
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(item.uri);

					} else {
						trackInfoItem = item;
						// The tag callback clears the pending fetch, then posts the dialog swap; a
						// null tag keeps the item title and leaves artist, album and year empty.
						TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(final TrackInfo tag) {
								trackInfoTask = null;
								trackInfoItem = null;
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = tag != null ? tag.title : item.title;
										trackInfoArtist = tag != null ? tag.artist : "";
										trackInfoAlbum = tag != null ? tag.album : "";
										trackInfoYear = tag != null ? tag.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								// Asset paths are the playlist folder, or PLAYLIST_NAME when there
								// is no playlist, joined to the item URI: folder "f" and URI
								// "a.mp3" open "f/a.mp3".
								String fileUrl = item.uri;
								String folder = playlist != null ? playlist.folder : PLAYLIST_NAME;
								if (folder != null && !"".equals(folder)) {
									fileUrl = folder + "/" + fileUrl;
								}
								AssetFileDescriptor fd = getAssets().openFd(fileUrl);
								assetTask.execute(fd);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							HtmlInfoTask htmlInfoTask = new HtmlInfoTask(listener);
							trackInfoTask = htmlInfoTask;
							htmlInfoTask.execute(item.uri);
						}
					}
				} else {
					// Without an item there is nothing to fetch; removal is posted because this
					// runs while the dialog is being shown.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}
	//</editor-fold>

	//<editor-fold desc="PlaylistAdapter.ItemClickListener">
	@Override
	public void onItemClick(int trackIndex) {
		// Negative indexes, such as a row without a position, are ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}
	//</editor-fold>

	//<editor-fold desc="PlaylistAdapter.ContextMenuListener">
	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		// No menu is built for an index outside the playlist. Each item's id is the track index
		// and its group the action, which onContextItemSelected decodes.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		final AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(TRACKS_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone setting is offered only on devices with phone service.
		if (ringtoneEnabled && isPhoneAvailable()) {
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}
	//</editor-fold>

	//<editor-fold desc="Permissions">
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_RESPONSE_EXTERNAL_STORAGE_FOR_RINGTONE:
				// An empty result array counts as denied. Request codes 1 to 3 map to ringtone,
				// notification and alarm.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_RESPONSE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_RESPONSE_EXTERNAL_STORAGE_FOR_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Pending fields are cleared for every answer, granted or not.
		pendingAudioType = -1;
		pendingTrackIndex = -1;
	}
	//</editor-fold>

	//<editor-fold desc="Service connections">
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance is read from the binder's serviceRef; the UI refresh and
			// blinker fix run first so the screen matches playback at once.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioServiceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.stop();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// An empty service takes this playlist without auto-play; one already playing this
				// list is adopted instead, so the activity, adapter and service share one instance
				// and its current index.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(audioServicePlaylist)) {
					// use playlist that is currently playing
					playlist = audioServicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}

				// Reads as isStopped || (isPaused && not this list): a service paused on this list
				// is left paused rather than restarted.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				// An explicit auto-play index wins over starting at track 0; both are used once
				// and then cleared.
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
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
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache file names are set before the loader starts so it reads the intended file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.startLoaderIfAvailable("Shoutcastradio_1606536789_c4a0e6fdb0_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};
	//</editor-fold>

	//<editor-fold desc="Private methods">

	private void refreshList() {
		// Safe to call before the views exist. The first call creates the adapter, later calls
		// swap the playlist into it, and then the saved scroll position is restored.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1606536789_c4a0e6fdb0));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// Auto-play is also tried here because the playlist may arrive after the service connects;
		// onServiceConnected covers the reverse order.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as isStopped || (isPaused && !playingCurrentPlaylist); auto-play fires
				// only when the service is stopped or is paused on another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// Without a pending auto-play nothing else is done, and autoPlayOnStart stays as
				// it was.
				if (!autoPlayOnStart) {
					return;
				}
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}

	}

	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev531981.app579990.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns OFF, so loaded and expanded playlists always start with repeat off.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Play mode comes from the current playlist, then from the service, and is SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.PlayMode getPlayMode() {
		Playlist.PlayMode playMode = null;
		if (playMode == null) {
			if (playlist != null) {
				playMode = playlist.playMode;
			} else if (audioService != null) {
				playMode = audioService.getPlayMode();
			} else {
				playMode = Playlist.PlayMode.SEQUENTIAL;
			}
		}
		return playMode;
	}

	/**
	 * Asks the manager to load the saved json playlist if it is no older than maxAge milliseconds;
	 * its answer arrives through PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev531981.app579990.Shoutcastradio_1606536789_c4a0e6fdb0.PlaylistManager.action.LOAD", null, this,
				Shoutcastradio_1606536789_c4a0e6fdb0_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Shoutcastradio_1606536789_c4a0e6fdb0_playlist.json");
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev531981.app579990.Shoutcastradio_1606536789_c4a0e6fdb0.PlaylistManager.action.SAVE", null, this,
				Shoutcastradio_1606536789_c4a0e6fdb0_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Shoutcastradio_1606536789_c4a0e6fdb0_playlist.json");

		// The playlist is placed in the manager's static slot before the service is started, so
		// the save request finds it.
		Shoutcastradio_1606536789_c4a0e6fdb0_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Registers an empty playlist with this activity's folder, id and modes as the manager's
	 * current playlist, then passes the four resource array ids for it to fill. The manager is
	 * told to save afterwards, and the spinner is shown until PLAYLIST_EXPANDED or an error
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev531981.app579990.Shoutcastradio_1606536789_c4a0e6fdb0.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Shoutcastradio_1606536789_c4a0e6fdb0_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = PLAYLIST_NAME;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playMode = getPlayMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Shoutcastradio_1606536789_c4a0e6fdb0_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1606536789_c4a0e6fdb0_track_files);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1606536789_c4a0e6fdb0_track_titles);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1606536789_c4a0e6fdb0_track_descriptions);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1606536789_c4a0e6fdb0_track_types);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Shoutcastradio_1606536789_c4a0e6fdb0_playlist.json");
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise remembers to do so in
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The current index is set before anything else so the list and service agree on the track. An
	 * index with no adapter item stops here, and without a connected service only the index
	 * changes.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Nulled so updatePlaybackUi reloads the title for the new track.
			trackTitleView = null;
			// If the service is not bound, the play intent is also used to bind it, and
			// onServiceConnected refreshes the UI.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
	 * phone service for ringtones. Only then is the item, its folder and the ringtone type sent to
	 * SetRingtoneService.
	 */
	private void startSetRingtone(int trackIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if ((!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener handles back and outside taps.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	// matches the playlist's current track to the one the service is playing
	private void setPlaylistFromService(Playlist playlist) {
		// Returns early only when the service is on a different list, without handing this
		// playlist over. When the service's index does not point at its current item, the item is
		// looked up in the new list by identity, then by URI. For example, a track at index 3 in
		// the old list and index 5 in the refreshed one moves the current index to 5.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so saveListState records it with this
				// playlist.
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is stored; no visible row stores 0. commit writes
			// synchronously before the activity leaves the foreground.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void updatePlaybackUi() {
		// Only the service's playing of this list updates the bar.
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			return;
		}

		if (audioService.hasCurrentTrack()) {
			// The title is reloaded only when the view reference was cleared by onStop, playTrack
			// or first use, so broadcast titles are not overwritten on each call.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
			if (audioService.isPlaying() && timeCurrentView != null) {
				timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible: pause while this list is playing, play
		// otherwise.
		boolean playerPlaying = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playerPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playerPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the title survives in the saved
		// state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String currentTime) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}

	/**
	 * The mode goes to this playlist and the service's playlist and is stored in the preference
	 * file; menu choices pass a null message and show no toast.
	 */
	private void setPlaylistMode(Playlist.PlayMode playMode, String message) {
		if (playlist != null) {
			playlist.playMode = playMode;
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.playMode = playMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, playMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// One toast is reused so rapid toggles replace its text instead of queueing several
			// toasts.
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(msg);
				statusToast.show();
			}
		}
	}

	private void applyToolbarColor(int color) {
		// -1 takes the primary color of the resolved toolbar theme; any other value is used
		// directly. The accent color is derived from the same theme, and the play, pause and stop
		// icons and both texts are tinted with the toolbar color.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		} else {
			toolbarColor = color;
		}
		toolbarAccentColor = toolbarColor;
		int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), toolbarColor);
		}

		// apply colors to playback buttons if present
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(toolbarColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(toolbarColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Returns "radio_event": "Radio" lowercased with "_event" appended.
	 */
	static String getEventName() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Radio");
		return buffer.toString().toLowerCase() + "_event";
	}

	/**
	 * True only when the cache service is bound and a file exists at its path for the non-empty
	 * name.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Reconciles the cache records of this playlist's items with the network and playback. A
	 * locked entry stays locked only on wifi with its file present; a downloaded entry is locked
	 * under those conditions and reset to NONE otherwise. It returns whether any record changed so
	 * onPostExecute redraws the list.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Shoutcastradio_1606536789_c4a0e6fdb0 activity;

		@Override
		protected final Object doInBackground(Object[] any) {
			boolean modified = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean onWifi = NetworkState.isWifiConnected();
				boolean onInternet = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, playingCurrentPlaylist is false, so the
					// per-item playing branch at the end is skipped for every item.
					AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean itemPlaying = item.isSameAs(currentItem);
						if (activity.audioCacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.locked) {
								if (!(onWifi && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setLocked(uri, false);
									modified = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setLocked(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								modified = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items start downloading when any connection exists; entries
							// still marked playing or streaming that are not the service's current
							// item are marked STOPPED.
							if (onInternet && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) && (!playingCurrentPlaylist || !itemPlaying)) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}
						// The service's current item gets STREAMING, PLAYING or PAUSED from the
						// service; a stopped service leaves it unchanged.
						if (playingCurrentPlaylist && itemPlaying) {
							CacheItem.CacheState cacheState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cacheState = CacheItem.CacheState.STREAMING;
								} else {
									cacheState = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								cacheState = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							activity.audioCacheService.setStatus(uri, cacheState);
							modified = true;
						}

					}
				} else {
					// Without a service only the lock rules apply; unchanged entries skip the
					// modified flag through continue.
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						if (activity.audioCacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.locked) {
								if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setLocked(uri, false);
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setLocked(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
							modified = true;
						}
					}
				}
			}
			return modified;
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean modified = (Boolean) result;
			// A cancelled or unchanged pass does not redraw the list.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private void requestWriteSettingsPermission(int audioType, int trackIndex) {
		// The request is stored first because the answer comes back later through
		// onActivityResult. OK opens the system write-settings screen for this package; every
		// other outcome drops the request.
		pendingAudioType = audioType;
		pendingTrackIndex = trackIndex;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev531981.app579990"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingAudioType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingAudioType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingAudioType = -1;
						pendingTrackIndex = -1;
					}
				});

	}

	private void setAudioAsSound(int audioType, int trackIndex) {
		// Stored before asking because the permission answer arrives later in
		// onRequestPermissionsResult. The request code is the audio type, which equals the
		// matching PERMISSION_RESPONSE constant.
		pendingAudioType = audioType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Shoutcastradio_1606536789_c4a0e6fdb0.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingAudioType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingAudioType = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingAudioType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingAudioType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, audioType);
			}
		} else {
			// With storage permission already granted, types 1, 2 and 3 map to ringtone,
			// notification and alarm, and the pending request is cleared.
			switch (audioType) {
				case 1:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingAudioType = -1;
			pendingTrackIndex = -1;
		}

	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isPhoneAvailable() {
		TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A device without a telephony manager counts as a phone; only PHONE_TYPE_NONE counts as
		// no phone.
		return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean canWriteSettings() {
		// Below API 23 no write-settings grant exists, so true is returned.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) : true;
	}

	/**
	 * Only the three ringtone types have names; any other type throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void resetSeekBarAndTime() {
		// The seek bar is looked up again because onStop clears the reference.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	//</editor-fold>
}
