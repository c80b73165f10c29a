/*
 * Shows a list of radio tracks and drives their playback through a bound AudioService. The
 * playlist is either built straight from resource arrays or loaded, expanded and saved by
 * Radio165094_PlaylistManager, whose replies come back as local broadcasts. The service connection
 * and the broadcast receivers all write into shared fields such as playlist, audioService and
 * statusText, and refreshList and updateNowPlaying push those fields into the list and the control
 * bar. onStart binds the service and registers the receivers, and onStop saves the playlist,
 * unbinds the service and unregisters the receivers. Context-menu actions run a chain of
 * permission steps before a track goes to SetRingtoneService. Track details are fetched in the
 * background behind a progress dialog, which is then replaced by an info dialog.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as its own click, item-click and context-menu listener: refreshList passes this activity
 * three times to the PlaylistAdapter constructor, so row taps arrive in onItemClick and row menus
 * arrive in onCreateContextMenu and onContextItemSelected.
 */
public class Radio165094 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable is its only
	 * user here.
	 */
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

	private static boolean firstRun = true;

	/**
	 * Name of the SharedPreferences file in which setPlaylistMode and setRepeatMode store
	 * PLAYLIST_MODE and REPEAT_MODE. The scroll position goes elsewhere, into the activity-private
	 * preferences.
	 */
	static final String AUDIO_PREFERENCES = "com.mivorio.dev531981.app579990.AudioActivity";

	/**
	 * Dialog ids for showDialog: PROGRESS_DIALOG shows while track details are fetched, and
	 * showTrackInfo then removes it and opens INFO_DIALOG with the result.
	 */
	private static final int INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;

	/**
	 * Request codes for ActivityCompat.requestPermissions; requestRingtonePermission and
	 * onRequestPermissionsResult map each one back to the RingtoneManager type to set.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen. It is kept apart from the permission
	 * codes because its answer comes back through onActivityResult instead.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * Context-menu group ids: the group of an entry selects the action in onContextItemSelected,
	 * and the item id carries the playlist index of the row.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD = 11;
	private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_BUTTON = 14;
	private static final int MENU_GROUP_PLAY_TITLE = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_CLEAR = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Registers the three receivers in onStart and unregisters them in onStop;
	 * LocalBroadcastManager delivers only broadcasts sent within this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Holds -1 until onCreate resolves it through AppUtils.getAppIndex; the share actions use it
	 * to look up the app name for their fallback message.
	 */
	int contextIndex = -1;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private ActivityTask pendingTask;

	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;

	// Reused so that a new message replaces the previous one instead of stacking up.

	private Toast toast = null;
	/**
	 * Content view of INFO_DIALOG, inflated in onCreateDialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset; both check it for null because it exists only
	 * after the dialog has first been created.
	 */
	private View trackInfoView;

	/**
	 * Values shown by INFO_DIALOG: showTrackInfo sets them, onSaveInstanceState and onCreate carry
	 * them across recreation, and onPrepareDialog reads them, so a dialog shown again after
	 * rotation has the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Track whose details are being fetched. It is set before PROGRESS_DIALOG is shown, cleared
	 * when the result arrives or the fetch is cancelled, and saved as GettingTrackInfo so the item
	 * survives recreation.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Background fetch started by onPrepareDialog; it is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Stream URL whose metadata is not fetched; for this URL onPrepareDialog shows empty metadata
	 * at once. The field is volatile so that a value written on another thread is seen here, and
	 * it is saved and restored with the instance state.
	 */
	volatile String lastBadStatusUrl;

	/**
	 * The default ARGB value 0xdfffffff is white at alpha 0xdf, which is 223 of 255 or about 87%
	 * opaque. It stays until applyToolbarColor picks a theme or swatch colour.
	 */
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarAccentColor = 0xdfffffff;
	/**
	 * serviceBound follows the connection callbacks. bindRequested stops onStart from calling
	 * bindService again while a bind is still pending, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Control which context-menu entries appear and whether their handlers act; the ringtone entry
	 * also needs a device with telephony.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;
	/**
	 * Whether the playlist comes from Radio165094_PlaylistManager rather than straight from
	 * resources. It decides loading in onCreate, reloading in onRestart and saving in onStop, and
	 * it survives recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
	 * then expands the refresh item.
	 */
	private boolean startProgressWhenReady;

	/**
	 * One-shot start requests. autoPlayTrack comes from the launch intent, with -1 for none, and
	 * takes priority over autoPlayOnStart, which starts track 0. Whichever of refreshList or the
	 * service connection first has both a playlist and a service uses them up.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayTrack = -1;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private boolean cacheBound;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private String statusText;

	/**
	 * Ringtone type code and track index carried through the permission dialogs and the settings
	 * screen. The value -1 means nothing is pending, and each finished or declined request resets
	 * both.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestIndex = -1;

	private int toolbarColor;

	/**
	 * Whether the options menu keeps the refresh item; it is true when the playlist is expandable
	 * and is saved across recreation.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * True while INFO_DIALOG is up; the dialog's OK and cancel handlers clear it. When onCreate
	 * restores it as true, the playlist is loaded with maxAge 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Screen rotation read in onCreate.
	 */
	private int displayRotation = -1;

	private void showToast(String text)
	{
		// Null or empty text shows nothing, and the Toast is created lazily on first use.
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private static String getAnalyticsEvent()
	{
		// Lower-cases "Radio" and appends "_event", which gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio165094_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A colour of -1 means none was given: the primary colour of the toolbar theme is used if a
	 * theme resolves, otherwise toolbarTextColor keeps its previous value. The accent colour falls
	 * back to the text colour when no theme resolves. The result tints the play, pause and stop
	 * icons and colours the title and elapsed-time text.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			// no color given, so take it from the toolbar theme

			int themeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
				toolbarTextColor = color;
			}
		}
		else
		{
			toolbarTextColor = color;
		}

		toolbarAccentColor = toolbarTextColor;

		ImageView imageView;
		TextView textView;

		// The theme is resolved a second time here because the first lookup runs only when no
		// colour was passed.
		int themeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeId), toolbarTextColor);
		}

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(toolbarTextColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(toolbarTextColor);
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * On connect, takes the service from the binder, refreshes the control bar, reconciles the
	 * service's playlist with this one and handles any pending auto-start.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder obj)
		{
			audioService = (AudioService) ((ServiceBinder) obj).serviceRef.get();
			serviceBound = true;

			updateNowPlaying();

			// A paused service on this playlist makes the elapsed time start blinking at once,
			// without waiting for a state broadcast.
			if (audioService != null && isSamePlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			/*
			 Set the AudioService playlist to match the current playlist if they
			 are the same to avoid creating it.
			 */

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist takes this one. A service already on the same
				// playlist keeps its own instance, and this activity and the adapter adopt that
				// instance so both share one current index and state. A service on another
				// playlist is left as it is.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}

				// A pending start track from the launch intent takes priority over the plain
				// auto-play of track 0. Both flags are cleared so a later reconnect does not
				// restart playback. As in refreshList, a track starts only when the service is
				// stopped, or paused on another playlist.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Names the cache service's file first and only then starts its loader; cacheBound and
	 * audioCacheService track the connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder obj)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) obj).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.startLoaderIfAvailable("Radio165094_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Losing the cache service also drops pendingTask.
			cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Runs its checks in order: mounted external storage, a playlist, a valid index, a track that
	 * is not a live stream, and, for the ringtone type only, a device with telephony. Each failed
	 * check shows a long toast and returns. On success the item, the playlist folder and the type
	 * go to SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
	 */
	private void setRingtone(int index, final int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds are still allowed when the phone type is
					// PHONE_TYPE_NONE; only the ringtone is refused.
					if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					String error = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				String error = getString(R.string.error_no_playlist);
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Flipped on every blink tick. A tick shows the time when this is true and hides it when
	 * false, so one on-off cycle takes two ticks.
	 */
	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	// the blinking means the playback was paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Stopping also makes the time visible, because the timer may have halted on a hidden phase.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the time view once and keeps it.
	 */
	private void setTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	/**
	 * Sets the seek bar to zero and shows 0:00; the receiver calls it when the service reports
	 * Stopped.
	 */
	private void resetProgress()
	{
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	// returns true if the playlist in the audio service is the same as the playlist in this activity

	private boolean isSamePlaylist()
	{
		// False when either the service or this playlist is missing, so a caller that gets true
		// can rely on audioService being non-null.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Reads the service position once a second and posts itself again only while the service is
	 * playing, so the loop ends by itself after a pause or stop. A position of -1 shows 0:00. It
	 * is posted on the seek bar when there is one, otherwise on the time view.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) currentTimeView.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * statusText keeps the title on screen so it can be saved across recreation and compared with
	 * the no_track text in the receivers.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Marks the track as current, then needs both an adapter item and a bound service; without
	 * either it returns after only moving the current index. Otherwise the service gets this
	 * playlist and a play intent carrying TRACK_INDEX.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

		if (item == null) return;
		if (audioService == null) return;

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		Intent intent;
		intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", index);
		startService(intent);

		// updateNowPlaying writes the title only while trackTitleView is null, so clearing it here
		// lets the title of the new track be shown.
		trackTitleView = null;

		// When no connection exists yet, the same play intent is used to bind, and
		// onServiceConnected then refreshes the bar.
		if (!serviceBound)
		{
			bindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateNowPlaying();
		}
	}

	/**
	 * Asks Radio165094_PlaylistManager to rebuild the playlist from the resource arrays. The
	 * manager receives a playlist built without those arrays, carrying folder, id and modes,
	 * together with the array ids and the file name; SAVE_AFTER_EXPANDING asks it to save the
	 * result as well. The answer arrives in PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR,
	 * and the refresh spinner runs until then.
	 */
	private void expandPlaylist()
	{
		Intent pmIntent = new Intent("com.mivorio.dev531981.app579990.Radio165094.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio165094_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio165094/radio_playlist_10";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// Same id as the resource-built playlist in onCreate, so playlists made on either path
		// carry one id.
		builder.id = getClass().getName();
		Playlist playlist = builder.build();
		Radio165094_PlaylistManager.setCurrentPlaylist(playlist);

		pmIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165094_track_files);
		pmIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165094_track_titles);
		pmIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165094_track_descriptions);
		pmIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165094_track_types);
		pmIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165094_playlist.json");
		pmIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(pmIntent);
		showRefreshAction();
	}

	/**
	 * Asks the manager to load Radio165094_playlist.json, with maxAge passed as MAX_AGE_MILLISECS.
	 * The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand from
	 * resources instead.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev531981.app579990.Radio165094.PlaylistManager.action.LOAD", null,
				this, Radio165094_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME",
				"Radio165094_playlist.json");
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev531981.app579990.Radio165094.PlaylistManager.action.SAVE", null,
				this, Radio165094_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME",
				"Radio165094_playlist.json");
		// The playlist is handed over through the manager's static slot before the SAVE intent is
		// sent.
		Radio165094_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the saved scroll position. When the service is bound it also uses up the one-shot start
	 * requests.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this, this,
					playlist, R.layout.audio_list_row_radio165094);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean same = playlist.isSamePlaylist(servicePlaylist);
				// && binds tighter than ||, so this reads "stopped, or paused on a different
				// playlist"; a service that is playing is left alone.
				if (audioService.isStopped()
						|| audioService.isPaused() && !same)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean same = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped()
						|| audioService.isPaused() && !same)
				{
					playTrack(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; Back or a
	 * touch outside the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String text,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(text);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	// Shows the heading, line and text of one track info section when the value is not empty.
	// Returns the text view if it was filled in.

	private TextView showInfoSection(int headingId, int lineId, int textId, String value)
	{
		// Heading, divider line and text are hidden together when the value is null or empty; a
		// hidden text view keeps its old text.
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		boolean visible = (value != null && value.length() > 0);
		int visibility = (visible ? View.VISIBLE : View.GONE);
		if (heading != null) heading.setVisibility(visibility);
		if (line != null) line.setVisibility(visibility);
		if (text != null)
		{
			if (visible) text.setText(value);
			text.setVisibility(visibility);
		}
		return (visible ? text : null);
	}

	/**
	 * Runs every time a dialog is shown. For INFO_DIALOG it fills the view from the trackInfo
	 * fields. For PROGRESS_DIALOG it starts the fetch for pendingAudioItem: stream metadata for a
	 * live stream, an asset reader for a bundled file, and an HTML lookup on the URI otherwise.
	 * Each task reports to a callback that holds this activity and the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == INFO_DIALOG)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					// A missing or empty title shows the track_has_no_title text instead.
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				TextView descriptionView = showInfoSection(R.id.description_heading, R.id.description_line,
						R.id.description_text, trackInfoDescription);
				if (descriptionView != null)
				{
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posted so that the scroll runs after the dialog has laid out the new
						// text. trackInfoScrollY is 0 for a fresh result and holds the saved
						// offset after rotation.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		}
		else if (id == PROGRESS_DIALOG)
		{
			final AudioItem item = pendingAudioItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// Metadata is fetched only if the URL differs from lastBadStatusUrl. A URL recorded
					// there gets empty metadata straight away.
					if (isNotLastBadStatusUrl(item.uri))
					{
						pendingAudioItem = item;
						MetadataTask task = new MetadataTask(new Radio165094MetadataListener(this, item));
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingAudioItem = item;
					TrackInfoCallback listener = new Radio165094TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try
						{
							String assetName = item.uri;
							String folder = playlist != null ? playlist.folder : "Radio165094/radio_playlist_10";
							// Assets live under the playlist folder: folder
							// Radio165094/radio_playlist_10 with uri song.mp3 opens
							// Radio165094/radio_playlist_10/song.mp3, and a null or empty folder
							// opens the uri alone.
							if (folder != null && !"".equals(folder)) assetName = folder + "/" + assetName;
							AssetFileDescriptor afd = getAssets().openFd(assetName);
							task.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// When the asset cannot be opened, no fetch is left pending, and
							// Radio165094InfoRunnable is posted to run on a later turn of the main
							// loop.
							infoTask = null;
							pendingAudioItem = null;
							if (handler != null) handler.post(new Radio165094InfoRunnable(this, item));
						}
					}
					else
					{
						HtmlInfoTask task = new HtmlInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// With no item to fetch for, Radio165094ErrorRunnable is posted instead.
				if (handler != null) handler.post(new Radio165094ErrorRunnable(this));
			}
		}
	}

	/**
	 * Returns false for a null URL as well as for a match, so neither one is fetched.
	 */
	private boolean isNotLastBadStatusUrl(String url)
	{
		return (url != null && !url.equals(lastBadStatusUrl));
	}

	/**
	 * Builds the share text: the title, then artist, album and year in parentheses, then the URI
	 * for a remote item; with no title only the URI is used. For title Song, artist Band, no
	 * album, year 1999 and remote URI u, the inner text is "Song (Band, 1999) u". The result is
	 * wrapped in the listening_to format even when it is empty.
	 */
	private String getListeningText(AudioItem item)
	{
		String result = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";

					if (haveArtist)
					{
						title += artist;
						if (haveAlbum) title += ", " + album;
						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (haveAlbum)
						{
							title += album;
							if (haveYear)
							{
								title += ", " + year;
							}
						}
						else if (haveYear)
						{
							title += year;
						}
					}

					title += ")";
				}

				if (item.isRemote())
				{
					if (title.length() > 0) title += " ";
					title += item.uri;
				}

				result = title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0) result = item.uri;
			}
		}

		result = getString(R.string.listening_to, result);

		return result;
	}

	/**
	 * Throws IllegalArgumentException for any type other than alarm, ringtone or notification; the
	 * callers in this class pass only these three.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int stringId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(stringId);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isPhoneAvailable()
	{
		// Returns true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
		// having no phone.
		boolean result = true;
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null)
		{
			if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				result = false;
			}
		}
		return result;
	}

	private boolean canWriteSettings()
	{
		// Below API 23 (Marshmallow) there is no separate write-settings grant, so it counts as
		// held.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Remembers the pending request, then asks the user whether to open the system write-settings
	 * screen for this package. The answer returns through onActivityResult with
	 * WRITE_SETTINGS_PERMISSION_REQUEST, and declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingRequestIndex = index;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev531981.app579990"));
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestIndex = -1;
					}
				});
	}

	/**
	 * Second step of the ringtone chain. Without WRITE_EXTERNAL_STORAGE it requests that
	 * permission, after a rationale dialog when Android suggests one, and the answer reaches
	 * onRequestPermissionsResult with the same code. When the permission is already granted it
	 * sets the sound at once and clears the pending request.
	 */
	private void requestRingtonePermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingRequestIndex = index;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio165094.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingRequestIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingRequestIndex = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// The code selects the RingtoneManager type; any other code does nothing.
			switch (requestCode)
			{
				case RINGTONE_PERMISSION_REQUEST:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_PERMISSION_REQUEST:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_PERMISSION_REQUEST:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestIndex = -1;
		}
	}

	/**
	 * Sets the sound only when the first result is granted, using the index remembered in
	 * pendingRequestIndex. The pending values are cleared whatever the result, including for codes
	 * passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}

	/**
	 * Back from the write-settings screen: if the grant now holds and a request is pending, the
	 * chain continues to the storage permission; otherwise the request is dropped. Other request
	 * codes only reach super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_PERMISSION_REQUEST:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingRequestIndex != -1)
					{
						requestRingtonePermission(pendingRequestCode, pendingRequestIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingRequestIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * The playlist's mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.PlayMode getPlaylistMode()
	{
		Playlist.PlayMode playlistMode = null;

		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.playMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getPlayMode();
			}
			else
			{
				playlistMode = Playlist.PlayMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Moves this activity's new playlist into the service, leaving a service that is on another
	 * playlist alone. When the service's list matches by isSamePlaylist but is not equal, its
	 * current track is carried over. The service's index is kept if that entry still holds the
	 * service's current item; otherwise the item is searched with indexOf and then with
	 * indexOfUri. The playback state is copied as well.
	 */
	private static void setCurrentPlaylistForService(Radio165094 activity, Playlist playlist)
	{
		if (activity.audioService != null && playlist != null)
		{
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();

				if (!servicePlaylist.isEqualTo(activity.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(playlist)) return;
					int index = servicePlaylist.getCurrentIndex();
					// For example, the service is at index 4 playing item X, entry 4 of its list
					// is no longer X, and X is at 6 in the new list, so index becomes 6. An item
					// that is not found gives -1, which leaves the new list's current index
					// unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem()))
					{
						AudioItem item = activity.audioService.getCurrentItem();
						if (item != null)
						{
							index = playlist.indexOf(item);
							if (index == -1) index = playlist.indexOfUri(item.uri);
						}
						else
						{
							index = -1;
						}
					}

					if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
				}

				playlist.playbackState = activity.audioService.getPlaybackState();
			}

			activity.audioService.setPlaylist(playlist);
			activity.audioService.playerType = 3;
		}
	}

	/**
	 * Writes the mode into this playlist and into the service's playlist object, then stores its
	 * name under PLAYLIST_MODE with a synchronous commit. The message is shown only when one is
	 * given: the indicator button passes one and the menu passes null.
	 */
	private void setPlaylistMode(Playlist.PlayMode playMode,
								 String message)
	{
		if (playlist != null)
		{
			playlist.playMode = playMode;
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.playMode = playMode;
		}

		SharedPreferences pref = getAudioPreferences();
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Sends the repeat mode to the service through setRepeatMode, writes it into this playlist,
	 * then stores its name under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
							   String message)
	{
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences pref = getAudioPreferences();
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only while the service is playing this playlist, and play shows otherwise,
		// so exactly one of the two is visible when both views exist.
		boolean showPause = (isPlaying && isSamePlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Builds the screen, restores saved state, reads the launch intent and gets a playlist. When
	 * the manager is idle, an expandable playlist is loaded from file, while a fixed one is built
	 * from resources and shown at once. When the manager is already loading or expanding, the
	 * result arrives later as a broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio165094_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking an
			// id from the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A value that is already set is kept.
		if (contextIndex == -1) contextIndex = AppUtils.getAppIndex(this);

		boolean gettingTrackInfo = false;

		if (savedInstanceState != null)
		{
			// re-display the track info dialog
			// after the orientation has been rotated

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Track info counts as in progress when the dialog was showing or a saved fetch item
			// exists.
			gettingTrackInfo = showingTrackInfo;
			lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null)
			{
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text shown before recreation.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		Intent startIntent = getIntent();

		if (startIntent != null)
		{
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}

		// Auto-start happens only on a fresh launch: a non-null savedInstanceState after
		// recreation, or a launch from the notification, turns it off.
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);

		if (!Radio165094_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio165094_track_types,
					R.array.Radio165094_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// 86400000 ms is 24 hours; maxAge drops to 0 while track info is shown or being
				// fetched.
				long maxAge = 86400000L;

				if (showingTrackInfo || gettingTrackInfo)
				{
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio165094/radio_playlist_10";
				builder = builder.fromResources(this,
						R.array.Radio165094_track_files,
						R.array.Radio165094_track_titles,
						R.array.Radio165094_track_descriptions,
						R.array.Radio165094_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.playMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			// After recreation the restored values are kept, so only a fresh launch works out
			// expandability here.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio165094_track_types,
						R.array.Radio165094_track_files);

				needRefreshAction = playlistExpandable;
			}

			// An expansion that is already running gets its spinner back.
			if (Radio165094_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		Display display = ((WindowManager)
				getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 tells applyToolbarColor to take its colours from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Share becomes an always-visible action with its own icon, or is removed when shareInMenu is
	 * false. The refresh item is kept only when needRefreshAction is set, and its reference is
	 * stored for showRefreshAction and hideRefreshAction. A spinner requested before the menu
	 * existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareInMenu)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled = false;

		if (id == R.id.refresh)
		{
			// Saves the scroll position before the playlist is rebuilt, so refreshList can restore
			// it afterwards.
			saveScrollPosition();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
		}
		else if (id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (id == R.id.share)
		{
			// Share text comes first from the service's current track, skipping the no_track
			// placeholder and adding the URI when remote. Failing that it comes from this
			// playlist's current item, and finally from the app name.
			String text = "";

			if (audioService != null && audioService.hasCurrentTrack())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote())
				{
					if (text.length() > 0) text += " ";
					text += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				text = getListeningText(playlist.getCurrentItem());
			}

			if (text.length() == 0) text = getString(R.string.listening_to, AppUtils.getAppName(this, contextIndex));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(intent);
			handled = true;
		}
		else if (id == R.id.shuffle_mode_on)
		{
			// The shuffle entries leave handled false, so super.onOptionsItemSelected also
			// receives them.
			setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off)
		{
			setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.stop)
		{
			// Stop sends an intent only when there is a service, but the item counts as handled
			// either way.
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * On return from the background, an expandable playlist is refreshed according to the
	 * manager's stored status: EXPANDED expands again, SAVED reloads the file with a one-day
	 * maxAge, and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Radio165094_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// 1000 * 3600 * 24 = 86,400,000, which fits in an int and is widened to long for
				// loadPlaylist.
				long day = (1000 * 3600 * 24);
				loadPlaylist(day);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with the
	 * playback state name and current track, in this activity's private preferences.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (lastIndex == -1) lastIndex = 0;
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null)
			{
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", lastIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition()
	{
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null)
		{
			// Defaults to the top row when nothing was saved.
			int lastIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(lastIndex);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saved on every pause so the list position survives leaving the screen.
		saveScrollPosition();
		retainedInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Writes the keys that onCreate reads back. When the info dialog is open, its scroll offset is
	 * taken live from its ScrollView.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingAudioItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastBadStatusUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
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

	/**
	 * Binds to AudioService unless it is bound or a bind is pending; audioConnection does the
	 * rest. It registers any of the three local receivers that are missing, then refreshes the bar
	 * with whatever service reference is still held.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playbackType = PodcastPreferences.getPlayerType(this);

		Intent intent;

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			intent = new Intent("com.mivorio.dev531981.app579990.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev531981.app579990.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev531981.app579990.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531981.app579990.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev531981.app579990.Radio165094.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531981.app579990.Radio165094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531981.app579990.Radio165094.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531981.app579990.Radio165094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531981.app579990.Radio165094.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache sync, unbinds, unregisters the receivers, drops the stored views so they
	 * are looked up again, and collapses the spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio165094_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			// bindRequested is reset here, so the next onStart binds again.
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy()
	{
		// Cancels any running fetch and drops the service reference before the activity goes away.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Managed dialogs: each one is created once and reused until removeDialog. INFO_DIALOG keeps
	 * its view in trackInfoView, and its OK or cancel clears showingTrackInfo. Cancelling
	 * PROGRESS_DIALOG cancels the fetch and removes the dialog, so the next show builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder;
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case PROGRESS_DIALOG:
				ProgressDialog pdialog = new ProgressDialog(this);
				dialog = pdialog;
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingAudioItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return (dialog);
	}

	/**
	 * Called by the fetch callbacks with the item and its stream info. It clears the task fields
	 * at once and posts the dialog work to the main handler. Real metadata puts the song title
	 * below the track title after two line breaks and adds a five-line block: online state,
	 * current and unique listeners, peak, maximum and bitrate.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		infoTask = null;
		pendingAudioItem = null;
		if (handler != null) handler.post(new Runnable()
		{
			public void run()
			{
				removeDialog(PROGRESS_DIALOG);
				String metadata = "";

				String title = item.title;

				// ShoutcastInfo.empty() is compared by reference, so only that exact object means
				// no metadata.
				if (info != null && info != ShoutcastInfo.empty())
				{
					String line = System.getProperty("line.separator");
					String stream = info.getSongTitle();
					// An online value of 0 is reported as offline, and any other value as online.
					String status = info.online == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online);
					String current = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
					String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
					String max = getString(R.string.metadata_max_listeners, info.maxListeners);
					String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

					if (stream.length() > 0)
					{
						title += line + line + stream;
					}

					metadata += status + line
							+ current + line
							+ peak + line
							+ max + line
							+ bitrate;
				}

				trackInfoTitle = title;
				trackInfoShoutcast = metadata;
				// Artist, album and year are blanked so their sections stay hidden; only title,
				// metadata and description show.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(INFO_DIALOG);

				isNotLastBadStatusUrl(item.uri);
			}
		});
	}

	/**
	 * Play sends this playlist and its current index, or 0 without a playlist, to the service.
	 * Previous and next go to the service when it is on this playlist; otherwise they move this
	 * playlist's current index and redraw the list. The indicators toggle shuffle and cycle
	 * through the repeat modes.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null,
							this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				boolean rewind = isSamePlaylist();

				if (rewind)
				{
					// rewind is true only when isSamePlaylist found a service, so audioService is
					// set here.
					Intent intent = new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isSamePlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.PlayMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.PlayMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Builds the row menu: each entry uses the row index as its item id and its action as its
	 * group. Track info needs a non-null item. Ringtone, notification, alarm and share depend on
	 * their flags, and ringtone also needs a device with telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int which)
	{
		if (playlist != null && playlist.isValidIndex(which))
		{
			AudioItem item = playlist.getItem(which);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, which, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneAvailable())
			{
				menu.add(MENU_GROUP_RINGTONE, which, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(MENU_GROUP_NOTIFICATION, which, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(MENU_GROUP_ALARM, which, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(MENU_GROUP_SHARE, which, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();

		// Id -1 marks an entry that was not made with a row index, so it goes to super.
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId)
		{
			case MENU_GROUP_PLAY_BUTTON:
			case MENU_GROUP_PLAY_TITLE:
				playTrack(index);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean same = playlist.isSamePlaylist(servicePlaylist);
					// Pause and stop act only on the row that the service is currently playing
					// from this playlist.
					if (same && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean same = playlist.isSamePlaylist(servicePlaylist);
					if (same && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Clearing resets the stored progress of the row to 0 through the cache service; for
			// the row being played it stops playback first. The list is redrawn only when
			// something changed.
			case MENU_GROUP_CLEAR:
				boolean update = false;
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean same = playlist.isSamePlaylist(servicePlaylist);
					if (same && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						update = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(index), 0);
						update = true;
					}
					if (update)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// Preparing the progress dialog starts the fetch for this item.
						pendingAudioItem = audioItem;
						showDialog(PROGRESS_DIALOG);
					}
				}
				break;
			case MENU_GROUP_RINGTONE:
				if (ringtoneAllowed)
				{
					// The ringtone chain runs write-settings first, then the storage permission,
					// then setRingtone.
					if (canWriteSettings())
					{
						requestRingtonePermission(RINGTONE_PERMISSION_REQUEST, index);
					}
					else
					{
						requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, index);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(NOTIFICATION_PERMISSION_REQUEST, index);
					}
					else
					{
						requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, index);
					}
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(ALARM_PERMISSION_REQUEST, index);
					}
					else
					{
						requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, index);
					}
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareAllowed)
				{
					String message = null;

					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							message = getListeningText(audioItem);
							if (message.length() == 0)
							{
								message = getString(R.string.listening_to, AppUtils.getAppName(this, contextIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream())
					{
						// Download with autoplay: a PLAY intent for this track, playlist id and
						// manager prefix is wrapped in a PendingIntent, along with a second
						// PendingIntent for a LOAD of Radio165094_playlist.json. Each gets its own
						// request code from RequestCodes.next, so the two PendingIntents are not
						// treated as the same one.
						int requestCode = RequestCodes.next();
						String title = audioItem.title;

						// starts playback once the download has finished
						Intent playIntent = new Intent("com.mivorio.dev531981.app579990.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
						if (playlist != null)
						{
							playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_MANAGER_PREFIX",
								Radio165094_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev531981.app579990.extra.TITLE", title);
						}
						Intent loadIntent = Radio165094_PlaylistManager.createLoadIntent(this,
								"Radio165094_playlist.json");
						playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null)
						{
							// A bound cache service takes the download directly; otherwise the
							// cache service is started with a DOWNLOAD intent that carries the
							// same PendingIntent.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri,
										false, true, pendingIntent);
							}
							else
							{
								Intent cacheIntent;
								cacheIntent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD_ONLY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream())
					{
						// Download only: no PendingIntent is made and AUTOPLAY is false.
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service and has no intent fallback.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_GROUP_DELETE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// Deleting falls back to a DELETE intent when the cache service is not
						// bound.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent cacheIntent;
							cacheIntent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes are ignored.
		if (index >= 0)
		{
			playTrack(index);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor,
										int textColor)
	{
		// -1 means no background colour; any other value becomes the background of the controls
		// bar. The text colour, or -1, goes to applyToolbarColor.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	/**
	 * Refreshes the control bar only while the service is on this playlist. It updates the title
	 * (only after trackTitleView was cleared), the elapsed time (0:00 for position -1 or no
	 * track), the progress loop while playing, and the play and pause buttons.
	 */
	private void updateNowPlaying()
	{
		if (audioService != null && isSamePlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String time = position != -1 ? TimeFormatter.format(position) : "0:00";
				setTimeText(time);
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED take the manager's current playlist, set
	 * repeat to OFF, keep the current play mode, sync the playlist into the service and redraw the
	 * list; LOADED also saves it back and refreshes the bar. NOT_LOADED falls back to expanding
	 * from resources, and EXPANDED or an ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev531981.app579990.Radio165094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before playlist is replaced, so it compares the service with the old
				// playlist; it is true when the service has no playlist or the same one.
				boolean same = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayMode shuffleMode = getPlaylistMode();

				Playlist result = Radio165094_PlaylistManager.getCurrentPlaylist();

				if (result != null)
				{
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.playMode = shuffleMode;
					setCurrentPlaylistForService(Radio165094.this, playlist);
					refreshList();

					savePlaylist();

					if (same)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();

					if (audioService != null && isSamePlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev531981.app579990.Radio165094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev531981.app579990.Radio165094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean same = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayMode shuffleMode = getPlaylistMode();

				Playlist result = Radio165094_PlaylistManager.getCurrentPlaylist();

				if (result != null)
				{
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.playMode = shuffleMode;
					setCurrentPlaylistForService(Radio165094.this, playlist);
					refreshList();
					if (same)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev531981.app579990.Radio165094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev531981.app579990.Radio165094.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra(
						"com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf needs the extra to be the exact name of a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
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

	/**
	 * Receives both SetRingtoneService broadcasts and does nothing with either one.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev531981.app579990.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Checks the cache records against the playlist in the background. The activity field must be
	 * set before execute, because doInBackground uses it without a check. It returns true when any
	 * record changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		Radio165094 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			Playlist playlist = activity.playlist;

			if (playlist != null && activity.audioCacheService != null)
			{
				boolean wifi = NetworkState.isWifiConnected();
				boolean mobile = NetworkState.isConnected();

				if (activity.audioService != null)
				{
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					boolean same = activity.playlist.isSamePlaylist(servicePlaylist);
					AudioItem current = (same ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem == null) continue;

						String uri = audioItem.uri;

						boolean trackCurrent = audioItem.isSameAs(current);

						if (activity.audioCacheService.isDownloaded(uri))
						{
							// Locked items whose file is missing are unlocked,
							// downloaded items are locked if their file exists.

							CacheItem.CacheState state;
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.locked)
							{
								// haveFile also needs wifi, so without a wifi connection every
								// locked record is unlocked here.
								boolean haveFile = (wifi
										&& activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
								if (!haveFile)
								{
									activity.audioCacheService.setLocked(uri, false);
									changed = true;
								}
							}
							else
							{
								state = cacheItem.state;
								if (state == CacheItem.CacheState.DOWNLOADED)
								{
									// Also depends on wifi: without wifi a DOWNLOADED record is
									// reset to NONE, and with the file present it is locked.
									boolean haveFile = (wifi
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (haveFile)
									{
										activity.audioCacheService.setLocked(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}

							state = cacheItem.state;

							// A QUEUED track is downloaded once any connection exists, provided it
							// is downloadable and not a live stream. A PLAYING or STREAMING record
							// that is not the service's current track on this playlist is set to
							// STOPPED.
							if (mobile && state == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isDownloadable()
										&& !audioItem.type.isLiveStream())
								{
									activity.audioCacheService.downloadFile(audioItem.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!same || !trackCurrent))
							{
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The service's current track is recorded as STREAMING or PLAYING while
						// playing and as PAUSED while paused; in any other state its record is
						// left unchanged.
						if (same && trackCurrent)
						{
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									state = CacheItem.CacheState.STREAMING;
								}
								else
								{
									state = CacheItem.CacheState.PLAYING;
								}
							}
							else if (activity.audioService.isPaused())
							{
								state = CacheItem.CacheState.PAUSED;
							}
							else
							{
								continue;
							}
							activity.audioCacheService.setStatus(uri, state);
							changed = true;
						}
					}
				}
				else
				{
					// Without a service, the pass only updates locks and DOWNLOADED records.
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem == null) continue;

						String uri = audioItem.uri;

						if (activity.audioCacheService.isDownloaded(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.locked)
							{
								boolean haveFile = (wifi
										&& activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
								if (!haveFile)
								{
									activity.audioCacheService.setLocked(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean haveFile = (wifi
										&& activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
								if (haveFile)
								{
									activity.audioCacheService.setLocked(uri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changed = (Boolean) result;

			// A cancelled task or an unchanged cache leaves the list as it is.
			if (isCancelled() || !changed) return;

			if (activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Drops every broadcast while the service is not on this playlist. State changes update
	 * buttons, title and blink: Preparing shows pause and sets the time to zero, Stopped resets
	 * progress and blanks the title, Playing refreshes the bar, and Paused starts the blink. The
	 * list is redrawn after each state change. Position, now-playing text and error messages
	 * update the bar directly.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isSamePlaylist())
			{
				return;
			}
			if ("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 0);
				// valueOf needs the extra to hold the exact name of a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlaying();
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

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Real text that arrives while the service is stopped
				// is blanked, unless no_track is already shown.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								nowPlaying = "";
							}
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev531981.app579990.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev531981.app579990.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Expands the action view of the refresh item if the menu exists; otherwise
	 * startProgressWhenReady makes onCreateOptionsMenu do it later.
	 */
	private void showRefreshAction()
	{
		boolean start = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			start = false;
		}
		startProgressWhenReady = start;
	}

	/**
	 * Collapses the spinner and cancels any start that was put off until the menu exists.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
}
