/*
 * Drives a radio-style playlist screen: it builds or loads a list of audio items, shows it in a
 * RecyclerView, and forwards play, pause, stop, skip, shuffle and repeat commands to a bound
 * AudioService as intents. Local broadcasts from that service update the title, elapsed time, seek
 * bar and buttons. When the track resources are expandable, loading, expanding and saving go
 * through the Radio165092_PlaylistManager service, whose results come back as broadcasts and are
 * read from its static current playlist. Per-item context menus share text, fetch track details in
 * background tasks behind a progress dialog, drive downloads through AudioCacheService, and set
 * ringtones after a write-settings then storage permission chain. Receivers and the service
 * binding are set up in onStart and torn down in onStop, and selected fields survive recreation
 * through the saved-instance bundle.
 */
package com.mivorio.dev531981.app579990;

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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as its own click listener for the transport buttons and as the row-click and context-menu
 * listener that PlaylistAdapter is given in refreshList, so every user action on the list or the
 * controls lands in this class.
 */
public class Radio165092 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the shared preferences file opened by getAudioPreferences, where setRepeatMode and
     * setShuffleMode persist their modes; it is separate from the activity-private preferences
     * that hold the list position.
     */
    private static final String PREFS_NAME = "com.mivorio.dev531981.app579990.AudioActivity";

    /**
     * Keys written by saveListPosition into getPreferences storage; restoreListPosition reads back
     * just the list index, with 0 as the default when nothing was stored.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    private static final String PLAYLIST_MANAGER_PREFIX = "Radio165092";
    /**
     * Playlist file name handed to the playlist manager for load, save and expand requests, and
     * embedded in the load intent that travels with a download-and-play request.
     */
    private static final String PLAYLIST_FILENAME = PLAYLIST_MANAGER_PREFIX + "_playlist.json";
    /**
     * Cache bookkeeping file names, applied to the cache service as soon as cacheServiceConnection
     * reports a connection.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String PLAYLIST_CACHE_FILE_NAME = "Radio165092_cache.dat";

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Sound request types; each one doubles as the runtime-permission request code, so
     * onRequestPermissionsResult can tell which RingtoneManager type to apply once storage access
     * is granted.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;

    /**
     * Kept apart from the values 1 to 3 so that onActivityResult can recognise the return from the
     * system write-settings screen.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Managed dialog ids: showing the progress dialog starts a track-info fetch in
     * onPrepareDialog, and the track-info dialog later displays what that fetch produced.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_INFO = 3;
    /**
     * Inflated once, the first time onCreateDialog builds the track-info dialog; it stays null
     * until then, which is why onPrepareDialog and onSaveInstanceState check it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info scroll view; captured in onSaveInstanceState while
     * the dialog shows, reset to 0 for each new result, and reapplied in onPrepareDialog after
     * layout.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog sections; setTrackInfo fills them, the bundle carries
     * them across recreation, and a null or empty value makes onPrepareDialog hide that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a fetch is pending. It is parcelled
     * into the bundle, and after recreation its presence makes onCreate ask the playlist manager
     * for a fresh load with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri that isNewHtml compares against; a live stream whose uri equals it is shown
     * without querying for stats. It is restored from the bundle and saved again on each
     * onSaveInstanceState.
     */
    volatile String lastBadStatusUrl;

    /**
     * Bundle keys pairing onSaveInstanceState with the restore block in onCreate; every key
     * written there is read back there under the same name.
     */
    private static final String SETTING_GET_TRACK_INFO = "GettingTrackInfo";
    private static final String SETTING_LAST_BAD_HTML = "LastBad7Html";
    private static final String SETTING_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SETTING_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SETTING_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SETTING_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SETTING_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SETTING_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SETTING_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SETTING_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SETTING_REFRESH_ACTION = "StartProgressWhenActionReady";
    private static final String SETTING_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SETTING_PLAYLIST_RSS = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Row to start playing once both the playlist and the service are ready; -1 means none. It
     * comes from the "AutoPlayTrack" intent extra and is cleared after the first attempt in
     * refreshList or onServiceConnected.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True when the track resources must be expanded by the playlist manager; it selects the load,
     * save and expand paths in onCreate, onRestart and onStop and is carried across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; it asks for row 0 to
     * play once the service is connected, and both autoplay paths reset it after their first
     * attempt.
     */
    private boolean autoPlayOnStart;

    /**
     * Set when the track-info dialog is shown and cleared by its OK button or by cancelling;
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Last text given to setTrackTitle; saved in the bundle so the title reappears before the
     * service reconnects, and compared with the no-track string when playback stops.
     */
    private String statusText;

    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Records that a refresh animation was asked for while the refresh menu item did not yet
     * exist; onCreateOptionsMenu starts the animation and startRefreshAnimation clears the flag.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    private int toolbarColor;
    /**
     * Tint for the control icons and texts; applyToolbarColor replaces this starting value when a
     * toolbar theme resolves or a non-white title color arrives.
     */
    private int accentColor = 0xdfffffff;

    private TextView trackTitleView;
    private TextView timeCurrentView;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * App index looked up once in onCreate and used to fetch the app name for share text when no
     * track description exists.
     */
    int appIndex = -1;

	/**
	 * One reused toast, so rapid shuffle or repeat toggles replace the visible text instead of
	 * queuing a new toast each time.
	 */
	private Toast toast = null;

    private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

	/**
	 * Playlist on screen; onServiceConnected may swap it for the service's own instance of the
	 * same playlist, and playlist manager broadcasts replace it with the loaded or expanded one.
	 */
	private Playlist playlist;

    /**
     * audioServiceBinding is raised before bindService so that onStart does not bind a second time
     * while a connection is pending; audioServiceBound is raised in onServiceConnected and both
     * are lowered together in onStop.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
    /**
     * Switches for the context-menu entries and the share action item; each handler in
     * onContextItemSelected checks its switch again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuAsAction = true;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Sound request waiting on a permission step, with -1 meaning none; the values live across the
     * write-settings screen and the permission prompt and are reset on every refusal, cancel or
     * completion.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Local broadcast manager used for all three receivers, so they only hear broadcasts sent
     * inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
	private PlayerType playbackMode = PlayerType.STREAM;
    private ActivityTask trackInfoRequest;
    private AudioService audioService;
    /**
     * Each BlinkTimer run applies the current flag to the elapsed-time view and then flips it, so
     * successive runs alternate between visible and invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
                else {
					timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Nothing happens once the service reference is gone, so a cleared service also ends
            // the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the player has no position; the seek bar is still
                    // given -1 while the text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The runnable reposts itself one second later only while the service is
                    // playing, so the update loop ends by itself after pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // With no seek bar found yet, only the elapsed-time text is updated and the next
                // tick is posted on the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

	private static boolean firstRun = true;
    /**
     * Handler bound to the looper of the thread that constructs the activity; showTrackInfo and
     * the failure paths post dialog changes through it so they run on that thread.
     */
    private final Handler handler = new Handler();
	/**
	 * One checker shared by all instances, queried in isParentReachable with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private int lastRotation = -1;
	private int darkAccentColor = 0xdfffffff;

	/**
	 * Produces "radio_event", lowercased with the default locale.
	 */
	private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio165092_activity_title);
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
        return getResources().getStringArray(com.mivorio.dev531981.app579990.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
    protected void setContentView() {
        setContentView(com.mivorio.dev531981.app579990.R.layout.audio_main);
    }

    /**
     * A windowColor of -1 means no swatch, so the control bar keeps its current background; the
     * title color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int titleColor) {
		if (windowColor != -1) {
			toolbarColor = windowColor;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(titleColor);
	}

	/**
	 * Apply the current toolbar title color to various views
	 */
	private void applyToolbarColor(int color) {
		// Example: a white title color with a resolvable toolbar theme gives that theme's primary
		// color as the accent; with no theme the accent keeps its previous value and the white
		// passed in is not used.
		if (color == Color.WHITE) {
			int themeResId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
				accentColor = color;
			}
		}
		else {
			accentColor = color;
		}

		// Darker variant of the accent color
		darkAccentColor = accentColor;
		// The darker variant starts as the accent itself and is replaced only when a toolbar theme
		// resolves; it is computed here but not applied to any view in this method.
		int themeResId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			darkAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeResId), accentColor);
		}

		// Apply the accent color to buttons
		ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
		image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

		TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        image = (ImageView)findViewById(com.mivorio.dev531981.app579990.R.id.stop);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Order matters here: controls are inflated before buttons are looked up, state is
        // restored before the playlist is chosen, and the playlist must exist before refreshList
        // builds the adapter.
        super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio165092_activity_title);
        // The control bar stub is swapped for the radio controls layout; NO_ID leaves the inflated
        // root with its own id, and a null inflation result hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
        }
        // Buttons are looked up only when not yet known; onClick routes every press by view id.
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
		// The list uses fixed-size rows and a vertical linear layout; the layout manager is kept
		// for saving and restoring the scroll position.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appIndex == -1) {
			appIndex = AppUtils.getAppIndex(this);
		}

        boolean showTrackInfo;
		// Restores what onSaveInstanceState wrote; the local showTrackInfo flag only affects the
		// cache age passed to loadPlaylist below.
		if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean(SETTING_SHOWING_TRACK_INFO);
            showingTrackInfo = showTrackInfo;
            lastBadStatusUrl = savedInstanceState.getString(SETTING_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(SETTING_GET_TRACK_INFO);

            // A pending fetch counts as showing track info, so a recreated activity in the middle
            // of a fetch also requests a max age of 0.
            if (pendingTrackInfoItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(SETTING_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SETTING_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SETTING_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SETTING_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SETTING_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SETTING_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SETTING_TRACK_INFO_SCROLL_Y, 0);

            // Putting the saved title back right away keeps the screen from going blank until the
            // service reconnects and broadcasts again.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Refresh flags come back so a refresh that was running before recreation restarts its
			// animation once the menu exists.
			refreshInProgress = savedInstanceState.getBoolean(SETTING_REFRESH_ACTION);
			needRefreshAction = savedInstanceState.getBoolean(SETTING_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SETTING_PLAYLIST_RSS);
		}
        else {
            showTrackInfo = false;
        }

        // Figure out if we need to auto-start playback
        boolean autoFromIntent;
        // An explicit row to autoplay comes from the "AutoPlayTrack" extra; a launch flagged
        // "fromNotification" suppresses the play-on-start behaviour.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            autoFromIntent = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            autoFromIntent = false;
        }

        // Example: a launcher start gives true; a rotation (saved state present) or a notification
        // launch gives false.
        autoPlayOnStart = savedInstanceState == null && !autoFromIntent;
        // When the playlist manager is idle, the activity either asks it to load the expandable
        // playlist or builds a fixed one from resources; when it is busy, the activity only
        // attaches to that work.
        if (!Radio165092_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
                    com.mivorio.dev531981.app579990.R.array.Radio165092_track_types, com.mivorio.dev531981.app579990.R.array.Radio165092_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 when a track-info dialog was showing or pending, otherwise 86400000
                // ms (one day); the result arrives later through PlaylistManagerReceiver.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            }
			else {
				// Build the playlist directly from the track resources.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same folder is used by expandPlaylist, by the asset path in onPrepareDialog,
                // and is passed to SetRingtoneService.
                playlistBuilder.folder = "Radio165092/radio_playlist_8";
                playlistBuilder = playlistBuilder.fromResources(this, com.mivorio.dev531981.app579990.R.array.Radio165092_track_files, com.mivorio.dev531981.app579990.R.array.Radio165092_track_titles, com.mivorio.dev531981.app579990.R.array.Radio165092_track_descriptions, com.mivorio.dev531981.app579990.R.array.Radio165092_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // In onCreate of a new instance both playlist and audioService are still null, so
                // this yields SEQUENTIAL.
                playlistBuilder.playMode = getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, and the same id is given in
                // expandPlaylist.
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
				refreshList();
			}
		}
        else {
            // On a fresh launch the expandable flag and the refresh action are recomputed from the
            // resources; after recreation the restored values stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev531981.app579990.R.array.Radio165092_track_types, com.mivorio.dev531981.app579990.R.array.Radio165092_track_files);
            }

			// There's already an async task to load or expand, so attach to it.
			if (Radio165092_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Rotation at creation time is recorded in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

		// Starts with theme-derived colors; onToolbarSwatchReady applies real colors later when a
		// swatch is ready.
		applyToolbarColor(Color.WHITE);
    }

	/**
	 * The view is cached lazily; onStop and playTrack null the cache so the next call looks it up
	 * again, and statusText is updated even when no view is found.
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

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to a stopped screen re-syncs an expandable playlist: EXPANDED status triggers
        // a new expansion, SAVED a load with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio165092_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when a fetch is in progress, so an absent key restores
        // as null.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(SETTING_GET_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(SETTING_LAST_BAD_HTML, lastBadStatusUrl);
        outState.putBoolean(SETTING_SHOWING_TRACK_INFO, showingTrackInfo);
        // Scroll position is read only while the dialog shows; otherwise the key is not written
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SETTING_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SETTING_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SETTING_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SETTING_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SETTING_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SETTING_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SETTING_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// These pair with the refresh and expandable flags restored in onCreate.
		outState.putBoolean(SETTING_REFRESH_ACTION, refreshInProgress);
		outState.putBoolean(SETTING_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SETTING_PLAYLIST_RSS, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);

    }

	@Override
	public void onPause() {
		super.onPause();
        // The activity is about to become invisible.
        saveListPosition();

        retainingInstance = false;
	}

	@Override
	public void onResume() {
        super.onResume();
	}

    @Override
    protected void onUserLeaveHint() {
    }

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change retention; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
	public void onStart() {
        super.onStart();

        // Player type is read from preferences on every start, so a change made elsewhere is
        // picked up on return.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed; the result arrives in
        // audioServiceConnection.
        if (!audioServiceBound && !audioServiceBinding) {
			// Bind to the audio service
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev531981.app579990.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so start and stop calls stay balanced.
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531981.app579990.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
                if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app579990.Radio165092.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531981.app579990.Radio165092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531981.app579990.Radio165092.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531981.app579990.Radio165092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531981.app579990.Radio165092.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
                if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
		}

        // On a first start the service is not bound yet, so this does nothing until
        // onServiceConnected calls it again.
        updateNowPlayingUi();
    }

	@Override
	public void onStop() {
		super.onStop();

        // The expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio165092_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running sync task is cancelled so it stops touching cache state after the screen goes
        // away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both binding flags, letting the next onStart bind again.
        if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
        }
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

		// Cached views are dropped so that later lookups find fresh ones; setTrackTitle and
		// updateNowPlayingUi rely on a null title view to refresh the title.
		trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// A fetch still in flight is cancelled and the pending item dropped so a late result does
		// not reach a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        pendingTrackInfoItem = null;
        audioService = null;
		super.onDestroy();
	}

    /**
     * Menu.NONE leaves entries in the order they are added.
     */
    private static final int ITEM_POSITION = Menu.NONE;

    /**
     * Context entries are told apart by group id, while the item id carries the playlist row so
     * onContextItemSelected can find the item again.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;

    /**
     * These ids share the group-id switch in onContextItemSelected with the group constants above.
     */
    private static final int MENU_ID_DOWNLOAD = 11;
    private static final int MENU_ID_DOWNLOAD_NO_PLAY = 12;
    private static final int MENU_ID_CANCEL = 13;
    private static final int MENU_ID_ADD_TO_QUEUE = 14;
    private static final int MENU_ID_SHOW_QUEUE = 15;
    private static final int MENU_ID_PAUSE = 16;
    private static final int MENU_ID_STOP = 17;
    private static final int MENU_ID_DELETE = 18;
    private static final int MENU_ID_DELETE_NO_LOCK = 19;

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_SHOW_TRACK_INFO, position, ITEM_POSITION, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Setting a ringtone needs telephony, so the entry is offered only when hasTelephony
			// reports a phone.
			if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, ITEM_POSITION, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, position, ITEM_POSITION, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_SET_ALARM, position, ITEM_POSITION, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, ITEM_POSITION, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 cannot be a playlist row, so such items go to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Each sound request first needs write-settings access; with it, the storage
            // permission step runs at once, otherwise the write-settings dialog is shown first and
            // onActivityResult resumes the chain.
            case MENU_GROUP_SET_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
                        requestRingtonePermission(SET_RINGTONE_REQUEST, position);
                    }
					else {
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST, position);
                    }
				}
                break;

            case MENU_GROUP_SET_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
                        requestRingtonePermission(SET_NOTIFICATION_REQUEST, position);
                    }
					else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST, position);
                    }
				}
                break;

            case MENU_GROUP_SET_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
                        requestRingtonePermission(SET_ALARM_REQUEST, position);
                    }
					else {
                        requestWriteSettingsPermission(SET_ALARM_REQUEST, position);
                    }
				}
                break;

            // Share text comes from describeTrack; a missing playlist or item produces an error
            // toast instead of a share intent.
            case MENU_GROUP_SHARE:
				if (shareMenuEnabled) {
					int resId = -1;

					String shareText = null;
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							shareText = describeTrack(selectedItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										AppUtils.getAppName(this, appIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							resId = R.string.error_could_not_get_selected_item;
						}
					}
					else {
						resId = R.string.error_no_playlist;
					}

					if (resId != -1) {
						Toast.makeText(Radio165092.this, resId, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
                break;


            // The item is stored before showing the progress dialog, because onPrepareDialog reads
            // it to start the background fetch.
            case MENU_GROUP_SHOW_TRACK_INFO:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                    	pendingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_PROGRESS_INFO);
                    }
				}
                break;

            // Download-then-play: a play intent for this row is wrapped in a PendingIntent and
            // handed to the cache service with the download; live streams and non-downloadable
            // items are skipped.
            case MENU_ID_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent takes a fresh request code from RequestCodes, so the
                        // autoplay and load intents do not match and replace one another.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev531981.app579990.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio165092_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev531981.app579990.extra.TITLE", title);
                        }
                        // A load intent for the playlist file is attached as a PendingIntent, so
                        // the audio service can have the playlist manager load the playlist.
                        Intent loadIntent = Radio165092_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent that starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;


            // Same download path without the autoplay intent, and with the AUTOPLAY extra set to
            // false when the request goes through a started service.
            case MENU_ID_DOWNLOAD_NO_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
						if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", false);
								startService(intent);
                            }
							else {
								audioCacheService.downloadFile(selectedItem.uri);
							}
						}
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the request is dropped.
            case MENU_ID_CANCEL:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

			case MENU_ID_ADD_TO_QUEUE:
			case MENU_ID_SHOW_QUEUE:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
				break;

            // Pause applies only when the row is the current item of the playlist the service is
            // playing; autoplay is turned off first so the service does not resume on its own.
            case MENU_ID_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                Radio165092.this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case MENU_ID_STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                Radio165092.this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Deleting resets the saved progress of the row to 0, stopping playback first when it
            // is the current item, then redraws the list.
            case MENU_ID_DELETE:
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean needUpdate = false;
                    if (isCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

						if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri( position ), 0);
                        }
                        needUpdate = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri( position ), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
			    break;

            case MENU_ID_DELETE_NO_LOCK:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
						else {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
						}
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

	/**
	 * Builds "title (artist, album, year)" with only the non-empty parts; example: title "T",
	 * artist "A", year "Y", no album gives "T (A, Y)", and a remote item appends a space and its
	 * uri.
	 */
	private String describeTrack(AudioItem item) {
		String playlistInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean isArtist = false;
				boolean isAlbum = false;
				boolean isYear = false;
				if (artist != null && artist.length() > 0) {
					isArtist = true;
				}
				if (album != null && album.length() > 0) {
					isAlbum = true;
				}
				if (year != null && year.length() > 0) {
					isYear = true;
				}

				// The parenthesised part is added only when at least one of artist, album or year
				// is non-empty.
				if (isArtist || isAlbum || isYear) {
					title = title + " (";
					if (isArtist) {
						title = title + artist;
						if (isAlbum) {
							title = title + ", " + album;
						}
						if (isYear) {
							title = title + ", " + year;
						}
					}
					else if (isAlbum) {
						title = title + album;
						if (isYear) {
							title = title + ", " + year;
						}
					}
					else if (isYear) {
						title = title + year;
					}
					title = title + ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}

				playlistInfo = title;
			}
			else {
				// An item without a title is described by its uri; a null item leaves the
				// description empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					playlistInfo = item.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to string, even when the description is
		// empty.
		return getString(R.string.listening_to, playlistInfo);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the action bar with its own icon when shareMenuAsAction is
        // set, otherwise removed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev531981.app579990.R.menu.radio_list_options_menu, menu);
        if (shareMenuAsAction) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev531981.app579990.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.mivorio.dev531981.app579990.R.id.share);
        }

        // The refresh item is kept only when the playlist can be refreshed; an animation requested
        // earlier starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev531981.app579990.R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Menu creation ends in the superclass three-argument variant with this inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo stats) {
		// Clearing the task and pending item here means that cancelling the progress dialog after
		// this point has nothing left to cancel.
		trackInfoTask = null;
        pendingTrackInfoItem = null;
		if (handler != null) {
			// The dialog work is posted to the handler so it runs on that handler's thread even
			// when this method is called from a task callback.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS_INFO);
					setTrackInfo(item, stats);
					// A new result starts at the top of the scroll view, and showingTrackInfo lets
					// onPrepareDialog fill the dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
    }

	private void setTrackInfo(AudioItem item, ShoutcastInfo stats) {
		String contentDescription;
		// This compares by reference with ShoutcastInfo.empty(), so a separately built stats
		// object with no data still takes the listener-stats branch.
		if (stats != null && stats != ShoutcastInfo.empty()) {
			// Example: item title "Station One" with song title "Song" yields "Station One", a
			// blank line, then "Song", using the platform line separator.
			String nl = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + nl + nl + stats.getSongTitle();
			}
            else {
				trackInfoTitle = item.title;
			}
			// Stats summary: online or offline, current and unique listeners, peak, maximum and
			// bitrate, one per line.
			contentDescription = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                    getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, stats.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, stats.bitrate);
		}
		else {
            trackInfoTitle = item.title;
			contentDescription = "";
		}
		trackInfoShoutcast = contentDescription;
		// Artist, album and year are blanked for every result, so those dialog sections always
		// stay hidden for items shown through here.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		// Runs on every showDialog, so the track-info dialog is refilled from the current fields
		// each time and the progress dialog starts a new fetch each time.
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text =
						(TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					// A missing or empty title shows the track_has_no_title string instead of a
					// blank.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						text.setText(R.string.track_has_no_title);
					}
					else {
						text.setText(trackInfoTitle);
					}
				}

				// Each section has a heading, a divider line and a text; all three are shown when
				// the value is non-empty and set to GONE otherwise, and the same rule repeats for
				// album, year, stats and description.
				View trackInfoHeading =
						trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoLine =
						trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				boolean hasTrackInfo;
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					hasTrackInfo = false;
				}
				else {
					hasTrackInfo = true;
				}
				if (hasTrackInfo) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				trackInfoHeading =
						trackInfoView.findViewById(R.id.album_heading);
				trackInfoLine =
						trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					hasTrackInfo = false;
				}
				else {
					hasTrackInfo = true;
				}
				if (hasTrackInfo) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					hasTrackInfo = false;
				}
				else {
					hasTrackInfo = true;
				}
				if (hasTrackInfo) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					hasTrackInfo = false;
				}
				else {
					hasTrackInfo = true;
				}
				if (hasTrackInfo) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				trackInfoHeading =
						trackInfoView.findViewById(R.id.description_heading);
				trackInfoLine =
						trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null
						|| trackInfoDescription.length() == 0) {
					hasTrackInfo = false;
				}
				else {
					hasTrackInfo = true;
				}
				if (hasTrackInfo) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout; scrolling before the
						// description is measured could clamp the restored offset.
						final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == DIALOG_PROGRESS_INFO) {
			// A null pending item means there is nothing to fetch, so the error runnable is posted
			// instead.
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Three fetch paths: live streams query stream stats, asset items read the
				// packaged file, and other items go through HtmlInfoTask with the uri.
				if (item.type.isLiveStream()) {
					// A live stream is queried only when its uri differs from lastBadStatusUrl. A null
					// uri counts as not new and goes straight to showing the item without stats.
					if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataTask shoutcastTask = new MetadataTask(new Radio165092TrackInfoListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
					} else {
                        showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
                    // The callback and the task are stored so that cancelling the progress dialog
                    // can cancel the task.
                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new Radio165092TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String path = item.uri;
	                    	// Example: uri "clip.mp3" with the default folder opens
	                    	// "Radio165092/radio_playlist_8/clip.mp3"; a null or empty folder
	                    	// opens the uri alone.
	                    	String subFolder = playlist != null ? playlist.folder : "Radio165092/radio_playlist_8";
	                        if (subFolder != null && !"".equals(subFolder)) {
	                        	path = subFolder + "/" + path;
	                        }
	                        AssetFileDescriptor afd = getAssets().openFd(path);
							assetInfoTask.execute(afd);
	                    } catch (IOException e) {
	                        e.printStackTrace();
	                        // When the asset cannot be opened, the fetch is abandoned and the item
	                        // is shown through a posted runnable.
	                        trackInfoTask = null;
	                        pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio165092ShowTrackInfoRunnable(this, item));
							}
	                    }
					}
					else {
						HtmlInfoTask backgroundTask = new HtmlInfoTask(callback);
						trackInfoTask = backgroundTask;
						backgroundTask.execute(item.uri);
					}
				}
			}
			else if (handler != null) {
				handler.post(new Radio165092TrackInfoErrorRunnable(this));
			}
		}
	}

	private boolean isNewHtml(String html) {
		// Example: with lastBadStatusUrl null, any non-null uri counts as new; a uri equal to it
		// counts as not new.
		return html != null && !html.equals(lastBadStatusUrl);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// The platform caches each dialog per id until removeDialog, so these builders run once
		// per id unless the dialog was removed.
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is inflated without a parent and kept in a field so onPrepareDialog and
			// onSaveInstanceState can reach its children.
			trackInfoView =
					inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both OK and cancel clear the flag, so onSaveInstanceState stops recording
					// the scroll offset.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;

		case DIALOG_PROGRESS_INFO:
            // The indeterminate dialog has no fixed duration; it stays until showTrackInfo removes
            // it or the user cancels.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the task and removes the dialog so the next showDialog
					// builds a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
                        pendingTrackInfoItem = null;
						removeDialog(DIALOG_PROGRESS_INFO);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled stays false for items not matched here so the superclass gets them.
		boolean handled = false;
		int resId = -1;
        switch (item.getItemId()) {
	        case R.id.share:
	        	String playlistInfo = "";
                // Share text prefers the service's now-playing text unless it is empty or the
                // no-track string, then appends the uri for remote items.
                if (audioService != null &&
                        audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        playlistInfo = getString(R.string.listening_to, nowPlaying);
					}
                    AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (playlistInfo.length() > 0) {
							playlistInfo = playlistInfo + " ";
						}
						playlistInfo = playlistInfo + currentItem.uri;
					}
				}
				else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    // Without a service track, the current playlist row is described instead; with
                    // neither, the app name fills the text.
                    playlistInfo = describeTrack(playlist.getCurrentItem());
                }
				if (playlistInfo.length() == 0) {
					playlistInfo = getString(R.string.listening_to,
							AppUtils.getAppName(this, appIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, playlistInfo);
				startActivity(intent);
				handled = true;
	        	break;
			// Repeat items apply only when a playlist exists, and pass no description, so no toast
			// appears.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			// Stop goes to the service as an intent and is marked handled even when no service is
			// bound.
			case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            Radio165092.this,
                            audioService.getClass() ));
                }
                handled = true;
				break;
			case R.id.shuffle_mode_off:
					Playlist.PlayMode playMode = Playlist.PlayMode.SEQUENTIAL;
                    setShuffleMode(playMode, null);
				break;
			case R.id.shuffle_mode_on:
					playMode = Playlist.PlayMode.SHUFFLE;
                    setShuffleMode(playMode, null);
				break;
			// This entry always shows the no_current_track toast.
			case R.id.goto_current_track:
				resId = R.string.no_current_track;
				handled = true;
				break;

            // The scroll row is saved before expanding so the list returns to it when the expanded
            // playlist arrives.
            case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
                handled = true;
				break;
        }

		if (resId != -1) {
			Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
		}

		return handled || super.onOptionsItemSelected(item);
	}

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, returned when no row is fully visible,
            // becomes 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before the activity can
                    // be killed after onPause.
                    editor.commit();
                }
            }
        }
    }

	private void restoreListPosition() {
        // Only the list index is read back; the stored player state and current track are not used
        // here.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
		}
	}

    private Playlist.PlayMode getPlaylistMode() {
		// Priority: the current playlist's mode, then the service's mode, then SEQUENTIAL.
		Playlist.PlayMode playMode = null;

		if (playMode == null) {
			if (playlist != null) {
				playMode = playlist.playMode;
			}
			else if (audioService != null) {
				playMode =  audioService.getPlayMode();
			}
			else {
				playMode = Playlist.PlayMode.SEQUENTIAL;
			}
		}
		return playMode;
	}

	/**
	 * Shared preferences holding the audio playback settings.
	 */
	private SharedPreferences getAudioPreferences() {
		// The same file holds the repeat and shuffle modes for every instance of this screen.
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private void loadPlaylist(long maxAge) {
        // Loading is asynchronous; the manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev531981.app579990.Radio165092.PlaylistManager.action.LOAD", null, Radio165092.this, Radio165092_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The max age is passed in milliseconds, for example 86400000 for one day or 0.
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app579990.Radio165092.PlaylistManager.action.SAVE", null, Radio165092.this, Radio165092_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed over through a static setter before the service starts, so the
        // manager reads it when the SAVE action runs.
        Radio165092_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
        // The application context is used so the request does not hold on to this activity.
        Intent intent = new Intent("com.mivorio.dev531981.app579990.Radio165092.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio165092_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Radio165092/radio_playlist_8";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.playMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        // A resource-less playlist with the same id and settings is published as current so the
        // manager has the shell it fills from the resource arrays.
        Radio165092_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev531981.app579990.R.array.Radio165092_track_files);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev531981.app579990.R.array.Radio165092_track_titles);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev531981.app579990.R.array.Radio165092_track_descriptions);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev531981.app579990.R.array.Radio165092_track_types);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// With SAVE_AFTER_EXPANDING set, the manager is asked to save the result too, which is why
		// the PLAYLIST_EXPANDED handler does not call savePlaylist.
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation starts now, or is deferred if the menu item does not exist yet;
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}

	private void startRefreshAnimation() {
		// Expanding the action view shows the progress; without the item the request is kept in
		// refreshInProgress for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else {
			// Start the animation once the menu item exists
			refreshInProgress = true;
		}
	}

	private void stopRefreshAnimation() {
		// The flag is cleared even without a menu item, so a deferred animation is not started
		// later.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

    private void setTimeText(String timeText) {
        // The view is looked up lazily, and onStop does not clear it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }
    private boolean isPlaybackActive() {
		// Playback is active only when the service's playlist is the same playlist as the one on
		// screen; broadcasts and button states depend on it.
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

    private void updatePlayPauseButtons(boolean playing) {
        // Example: playing=true with the service on another playlist shows play, not pause.
        boolean showPause = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateNowPlayingUi() {
        // The title is set only when the title view cache is empty, which happens after onStop or
        // playTrack, so broadcast titles are not overwritten on every call.
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasCurrentTrack()) {
                // setTrackTitle fills the title view cache, so later calls skip this step until
                // the cache is dropped again.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // A playing service restarts the once-a-second progress loop.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void startBlinking() {
        // startBlinking is called when playback enters Paused; stopBlinking leaves the time view
        // visible.
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private void stopBlinking() {
        // The view is forced visible after stopping, because the blinker may have left it hidden.
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up lazily; onStop drops it.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void playTrack(int index) {
        // The playlist index is set even if the service is not ready, so the adapter shows the
        // chosen row as current.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The service is told to play only when the adapter has an item at that row and the
        // service is bound.
        if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind, and the UI update is left
            // to onServiceConnected.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    private boolean hasCachedFile(String fileName) {
        // True only with a bound cache service, a non-empty name, and an existing file at the path
        // the service reports.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Push the new playlist to the audio service, keeping its current track when it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service's playlist differs from the on-screen one and is not the same
                // playlist as the new one, the service keeps its own playlist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current row is kept unless it is -1 or no longer holds the
                    // item the service is playing.
                    int sharedCurrentTrack = servicePlaylist.getCurrentIndex();
                    // Example: the service plays the item at its row 3, the new list has it at row
                    // 5; indexOf finds 5, or indexOfUri does when the items differ but share a
                    // uri.
                    if (sharedCurrentTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(sharedCurrentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            sharedCurrentTrack = newPlaylist.indexOf(currentItem);
                            if (sharedCurrentTrack == -1) {
                                sharedCurrentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            sharedCurrentTrack = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new playlist's current
                    // row unchanged.
                    if (newPlaylist.isValidIndex(sharedCurrentTrack)) {
                        newPlaylist.setCurrentIndex(sharedCurrentTrack);
                    }
                }
                // The service's playback state is copied so the new playlist reflects what is
                // playing before it is handed back.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

	// ---------- Body Content ----------

	/**
	 * Update the list adapter with the current playlist and handle pending auto-play
	 */
	private void refreshList() {
		// Called before the list exists only in unusual orders; without a RecyclerView nothing can
		// be shown.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only swap its playlist so scroll and view
		// holders survive.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter( new PlaylistAdapter(this,
					this,
					this,
					playlist,
                    com.mivorio.dev531981.app579990.R.layout.audio_list_row_radio165092));
        }
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist( playlist );
			}
		}

		// The saved scroll row is reapplied each time the list is rebuilt.
		restoreListPosition();

		// Autoplay needs both a playlist and a bound service; otherwise the flags stay set and
		// onServiceConnected handles them.
		if (playlist != null && audioService != null) {
			// An explicit row wins over play-on-start; playback starts only when the service is
			// stopped or paused on a different playlist, and both flags are cleared so autoplay
			// happens at most once.
			if (autoPlayTrackIndex >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart) {
				// The flag is cleared before checking so a later refresh does not start row 0
				// again.
				autoPlayOnStart = false;
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			}
		}
	}


	@Override
	public void onClick(View v) {
		// A null view cannot be routed by id.
		if (v == null) {
			return;
		}
		final int id = v.getId();

        // Play hands the on-screen playlist to the service and starts the current row, or row 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
				audioService.setPlaylist( playlist );
				audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(),
						null,
						Radio165092.this,
						audioService.getClass() );
				playIntent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null,
						Radio165092.this,
						audioService.getClass() );
				startService(intent);
			}
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                    null,
                    Radio165092.this,
                    audioService.getClass() );
                startService(intent);
			}
        }

        else if (id == R.id.prev) {
            // Previous and next go to the service when it plays this playlist; otherwise the
            // playlist moves locally and the list redraws to show the new current row.
            if (isPlaybackActive()) {
				Intent intent = new Intent(audioService.getPrevAction(),
						null,
						Radio165092.this,
						audioService.getClass() );
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				}
				else {
					Toast.makeText(Radio165092.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
        }
        else if (id == R.id.next) {
            if (isPlaybackActive()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null,
						Radio165092.this,
						audioService.getClass() );
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.advance( Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				}
				else {
					Toast.makeText(Radio165092.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
        else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
			// mode.
			Playlist.PlayMode playMode = getPlaylistMode();
			if (playMode == Playlist.PlayMode.SEQUENTIAL) {
				playMode = Playlist.PlayMode.SHUFFLE;
				setShuffleMode(playMode, getString(R.string.audio_shuffle_is_on));
			}
			else {
				playMode = Playlist.PlayMode.SEQUENTIAL;
				setShuffleMode(playMode, getString(R.string.audio_shuffle_is_off));
			}
		}
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
            // there is no playlist.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        // The mode is pushed to the service and the playlist, then persisted so later screens can
        // read it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
        // A null or empty description, as passed from the options menu, shows no toast.
        if (description != null
                && description.length() > 0) {
			showToast(description);
        }
    }

    private void setShuffleMode(Playlist.PlayMode playMode, String description) {
        // Shuffle is set on the service's playlist object directly rather than through a service
        // method.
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

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, playMode.name());
				editor.commit();
			}
		}

		if (description != null
				&& description.length() > 0) {
			showToast(description);
		}
	}
	private void showToast(String message) {
        // Empty messages are ignored; the toast is created on first use with an empty text and
        // reused afterwards.
        if (message != null && message.length() > 0)
        {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1 for a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }

		playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 the write-settings permission is granted at install, so access is assumed.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(final int requestType, int position) {
        // The request and row are stored so onActivityResult can resume them after the system
        // screen returns.
        pendingRequestType = requestType;
        pendingItemIndex = position;
        String permissionMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // The system write-settings screen opens for this app's package; the
                        // result comes back with REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app579990"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(permissionMessage, onClickListener, onCancelListener);
    }

    private void requestRingtonePermission(int requestType, int position) {
        pendingRequestType = requestType;
        pendingItemIndex = position;

        // Storage permission is checked next; if it is already granted the sound is set at once.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform suggests an explanation, the dialog is shown first and the request
            // goes out only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request type is used as the request code so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Radio165092.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(permissionMessage, onClickListener, onCancelListener);
            }
            else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else {
            // Permission already held: the request type picks the RingtoneManager type, and
            // unknown types do nothing.
            switch (requestType) {
                case SET_RINGTONE_REQUEST:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_REQUEST:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_REQUEST:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The pending request is cleared once it has been carried out.
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings return is handled here; other codes fall through to the
        // superclass.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                // Access is rechecked, since the result code of the settings screen does not
                // report the choice; if granted, the storage step resumes with the stored request.
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 &&
                            pendingItemIndex != -1) {
                        requestRingtonePermission(pendingRequestType, pendingItemIndex);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // The same listener serves both buttons and tells them apart by the button id it receives.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        dialogBuilder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Only the first grant result is checked; whatever the outcome, the pending request is
        // cleared afterwards.
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Maps a RingtoneManager type to its display name for toasts.
        switch (ringtoneType) {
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
                // Any other type throws, so callers must pass one of the three types above.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private boolean hasTelephony() {
		boolean hasTelephony;
		TelephonyManager telMgr = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only a phone type of
		// PHONE_TYPE_NONE counts as none.
		if (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = true;
		}
		else {
			hasTelephony = false;
		}
		return hasTelephony;
	}

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

	private void setRingtone(final int index, final int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, valid row, not a live stream,
		// and telephony for ringtones; each failure shows a toast instead.
		if (isExternalStorageMounted()) {
			int resId = -1;
			if (playlist != null) {
                AudioItem item = null;
				// An invalid row leaves item null, which reports that the selected item could not
				// be found.
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
                    // Live streams cannot become a sound, so a toast names the sound type that
                    // could not be set.
                    if (item.type.isLiveStream()) {
                        // Don't allow setting of Android ringtone to stream
                        Toast.makeText(Radio165092.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio165092.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
					else {
						// The item, its folder and the sound type go to SetRingtoneService, which
						// reports back through broadcasts heard by SetRingtoneReceiver.
						Intent intent = new Intent(
								Radio165092.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					resId = R.string.error_could_not_get_selected_item;
				}
			}
			else {
				resId = R.string.error_no_playlist;
			}

			// A single toast reports whichever lookup error was recorded.
			if (resId != -1) {
				Toast.makeText(Radio165092.this, resId, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// External storage not mounted
			Toast.makeText(Radio165092.this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Background pass that reconciles cache entries with the network and the player, then
	 * refreshes the list on the main thread when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
        Radio165092 activity;

        @Override
        protected final Object doInBackground(Object [] params) {
            // The task reads the activity's playlist and services from its activity field.
            Playlist currentPlaylist = activity.playlist;
            boolean isModified = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Keeping files locked in the cache needs Wi-Fi; queued downloads need any
                // connection.
                boolean allowCache = NetworkState.isWifiConnected();
                boolean allowDownloads = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // The current item is compared only when the service plays this playlist;
                    // otherwise AudioItem.empty() stands in so no row matches.
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Locked entries are unlocked when caching is not allowed or the file
                            // is missing; downloaded, unlocked entries become locked when allowed
                            // and present, otherwise reset to NONE.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.locked) {
                                    if (!(allowCache && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setLocked(uri, false);
                                        isModified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Example: a DOWNLOADED entry on Wi-Fi whose file exists
                                    // becomes locked; the same entry on mobile data is reset to
                                    // NONE.
                                    if (allowCache && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setLocked(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    isModified = true;
                                }

                                // The state is read from the cache item fetched before the updates
                                // above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items download when connected, skipping live streams and
                                // non-downloadable items; rows marked PLAYING or STREAMING that
                                // are not the current item of this playlist become STOPPED.
                                if (allowDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistPlaying || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    isModified = true;
                                }
                            }
                            // The current row's state is set from the player: streaming, playing
                            // or paused.
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    // A current item neither playing nor paused keeps its state
                                    // and does not count as a change.
                                    continue;
                                }
                                isModified = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the lock reconciliation runs; entries in any other
                    // state are skipped.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        // Clean up cached files that are no longer allowed
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A locked entry that is still allowed and present is skipped
                                // without counting as a change.
                                if (cacheItem.locked) {
                                    if (allowCache && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setLocked(uri, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setLocked(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                isModified = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // The return value tells onPostExecute whether to redraw the list.
            return isModified;
        }
        @Override
        protected final void onPostExecute(Object bool) {
            // A cancelled task does not redraw, and nothing is redrawn when the list view is gone.
            Boolean wasModified = (Boolean)bool;
            if (!isCancelled() && wasModified && activity.recyclerView != null) {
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

    // ---------- Service Stuff ----------

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's reference, which may yield null; the
            // code after this checks for that.
            audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
			updateNowPlayingUi();
			// A service already paused on this playlist starts the blinking time display right
			// away.
			if (audioService != null && isPlaybackActive() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

            // Adopt the service's copy of this playlist, or hand our playlist to the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist that is the same playlist as ours wins,
                // and the screen adopts its instance so both share one object; otherwise the
                // service gets ours.
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {
                    // isSamePlaylist decides identity, so a service playing some other playlist
                    // keeps it.
                    boolean updatePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (updatePlaylist) {
                        playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
                else {
                    audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
                }

				// Start a pending auto-play request now that the service is connected
				boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// canAutoPlay is computed after the playlist handoff; an explicit row wins and
				// returns early, and play-on-start uses row 0.
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                    return;
                }
				// play-on-start is consumed even when the service was busy, so it never fires on a
				// later reconnect.
				if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag drops; the service reference stays until onDestroy or the next
            // connection.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service is told which bookkeeping file to use and to start
            // its loader for the playlist cache file.
            audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
			audioCacheService.setCacheFile(AUDIO_CACHE_FILENAME);
			audioCacheService.startLoaderIfAvailable(PLAYLIST_CACHE_FILE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The cache disconnect also clears the pending track-info request.
            trackInfoRequest = null;
        }
    };

    // ---------- Broadcast Receivers ----------
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service plays the playlist on screen.
            String action = intent.getAction();

            if (!isPlaybackActive()) {
            	// Only process broadcasts for the current playlist
            	return;
            }
            else if ("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED".equals( action ) ) {
				// The state extra is mapped with PlaybackState.valueOf, which throws on a null or
				// unknown name.
				String state = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and resets the time; Stopped resets progress
                // and clears the title unless it is the no-track text; Playing refreshes the
                // display; Paused shows play and blinks the time.
                switch ( AudioService.PlaybackState.valueOf( state ) ) {
                    case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if ( seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
                        break;
                case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
                    break;
                case Playing:
					updateNowPlayingUi();
					updatePlayPauseButtons( true );
					stopBlinking();
                    break;
                case Paused:
					// Paused alone starts blinking; every other state stops it.
					updatePlayPauseButtons( false );
                    startBlinking();
                    break;
                default:
                    break;
				}
                // The list is redrawn after every state change so the row markers follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            }
			else if ("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED".equals( action ) ) {
                // The broadcast position, defaulting to 0, drives both the seek bar and the time
                // text.
                if ( seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
            }
            else if ("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String displayMetadata = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text is shown as the no-track string; while stopped, a
				// title that is not the no-track text is cleared.
				if (displayMetadata == null || displayMetadata.length() == 0) {
					displayMetadata = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						displayMetadata = "";
					}
				}
				setTrackTitle(displayMetadata);
			}
            else if ("com.mivorio.dev531981.app579990.broadcast.TRACK_CHANGED".equals( action ) ) {
			}
            else if ("com.mivorio.dev531981.app579990.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the title.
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
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // shouldLoadService stays true unless there is no service or the service holds a
            // different playlist; a service with no playlist yet counts as a match.
            boolean shouldLoadService = true;
            String action = intent.getAction();

            if ("com.mivorio.dev531981.app579990.Radio165092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Example: service bound with a null playlist gives true; service playing another
                // playlist gives false.
                if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shouldLoadService = false;
                }
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayMode playMode = getPlaylistMode();

                // The manager publishes its result through a static getter; null means nothing was
                // loaded and the screen stays as it is.
                Playlist newPlaylist = Radio165092_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
					playlist = newPlaylist;
					// Repeat is reset to OFF, while the play mode is carried over from the
					// previous playlist or the service.
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;

                    // Syncing before refreshList lets the service keep its current track in the
                    // new playlist before the list is drawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded playlist is saved back at once.
                    savePlaylist();

                    // If the playlist matches the audio service playlist,
                    // inform the audio service of the changes without starting it.
                    if (shouldLoadService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
                    }

					updateNowPlayingUi();

					if (audioService != null && isPlaybackActive() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
                }
            }
            else if ("com.mivorio.dev531981.app579990.Radio165092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev531981.app579990.Radio165092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as a load, minus the save step; the refresh animation stops
                // whether or not a playlist arrived.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shouldLoadService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode playMode = getPlaylistMode();

                Playlist newPlaylist = Radio165092_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    // If the playlist matches the audio service playlist,
                    // inform the audio service of the changes without starting it.
                    if (shouldLoadService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
                    }
                }
                // Expansion finished, so the refresh action returns to its idle look.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev531981.app579990.Radio165092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
            else if ("com.mivorio.dev531981.app579990.Radio165092.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A status of ERROR_EXPANDING stops the refresh animation; other statuses are
				// ignored.
				String status = intent.getStringExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS");
                if (status != null) {
					// PlaylistStatus.valueOf throws on a status name it does not know.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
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
}
