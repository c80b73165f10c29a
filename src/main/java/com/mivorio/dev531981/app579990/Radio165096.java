/*
 * Runs a radio screen that lists the stations of a Playlist in a RecyclerView and drives playback
 * through a bound AudioService, sending it play, pause, stop, previous and next actions as
 * start-service intents. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Radio165096_PlaylistManager, whose local broadcasts
 * swap in the new list and hand it to the service. AudioServiceReceiver copies the service's
 * state, title and position into the control bar, but only while the service holds this screen's
 * playlist. onStart binds the service and registers receivers, and onStop undoes both. The
 * autoPlayTrack and autoPlayOnStart requests are used once, by whichever of refreshList or the
 * service connection first has both a playlist and the service. Long-press menus start
 * sound-setting, sharing, caching and track-info flows, and the sound flows pass through
 * write-settings and storage permission requests.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Radio165096 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	/**
	 * Builds the share and "listening to" text for one item by filling R.string.listening_to with
	 * a prompt. When the title is empty, the prompt is just the URI. When the title is set, any
	 * artist, album and year that are non-empty follow in parentheses, joined by commas. A null
	 * item gives an empty prompt, and the format string is filled with "".
	 */
	private String getPrompt(AudioItem item)
	{
		String prompt = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				prompt = title;

				String artist = item.artist;
				String album = item.album;
				String year =  item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Worked example: title "Song", artist empty, album "Live", year "1999" gives
				// "Song (Live, 1999)"; with all three empty no parentheses are added at all.
				if (hasArtist || hasAlbum || hasYear)
				{
					prompt += " (";
					if (hasArtist)
					{
						prompt += artist;
						if (hasAlbum)
						{
							prompt += ", " + album;
						}
						if (hasYear)
						{
							prompt += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							prompt += album;
							if (hasYear)
							{
								prompt += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								prompt += year;
							}
						}
					}
					prompt += ")";
				}
				// Remote items also carry their URI after a space, so shared text points at the
				// stream itself; for example "Song (Live) " followed by the stream URL.
				if (item.isRemote())
				{
					if (prompt.length() > 0)
					{
						prompt += " ";
					}
					prompt += item.uri;
				}
			}
			else
			{
				// Untitled items fall back to the raw URI; if that is empty too, the prompt stays
				// "".
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					prompt = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, prompt);
	}
	/**
	 * Last text given to setTitleText, kept even while the title view is missing so it can be
	 * saved in onSaveInstanceState and compared against R.string.no_track by the receiver.
	 */
	private String statusText;
	/**
	 * Records the text first and then looks up the title view lazily, caching it in
	 * trackTitleView; if the layout has no track_title view, only statusText changes.
	 */
	private void setTitleText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	/**
	 * Same lazy lookup as setTitleText, for the elapsed-time label; the cached view is also what
	 * the blink timer and progressUpdater use.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}
	/**
	 * Starts track `which` of this screen's playlist: the current index is moved, the playlist is
	 * handed to the service, and a play intent carrying the index as TRACK_INDEX is started.
	 * Nothing is sent when the adapter has no item at that position or the service is not yet
	 * bound.
	 */
	private void playTrack(int which)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(which);
		}
		// The adapter is read through recyclerView, so this must run after onCreate has set
		// recyclerView up.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(which) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", which);
			startService(intent);
			// Clearing the cached title view makes updateNowPlaying fetch the new now-playing
			// text, because it only sets the title while trackTitleView is null.
			trackTitleView = null;
			// If not yet connected, binding with the same intent makes onServiceConnected run
			// updateNowPlaying later; when already connected the display is refreshed at once.
			if (!connected)
			{
				binding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}
	/**
	 * Shows the current playlist, creating the adapter on first use and only swapping its playlist
	 * afterwards, then restores the saved scroll position. It also carries out any pending
	 * auto-play request once both a playlist and the service exist.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		// The adapter gets this activity three times: as context, item click listener and context
		// menu listener.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(Radio165096.this, Radio165096.this,
				Radio165096.this, playlist, R.layout.audio_list_row_radio165096));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreScroll();
		if (playlist != null && audioService != null)
		{
			// An explicit track from the launching intent takes precedence over autoPlayOnStart,
			// which would start track 0.
			if (autoPlayTrack >= 0)
			{
				boolean needSetList = !playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// needSetList): a stopped service always gets the track, a paused one only when
				// it holds a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && needSetList)
				{
					playTrack(autoPlayTrack);
				}
				// Both requests are cleared even when nothing was played, so a later refresh (for
				// example after the playlist is expanded) does not start playback unasked.
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart)
			{
				boolean needSetList = !playlist.isSamePlaylist(audioService.getPlaylist());
				// Same precedence as above: stopped always starts at track 0, paused only when
				// the service's playlist differs.
				if (audioService.isStopped() || audioService.isPaused() && needSetList)
				{
					playTrack(0);
				}
				autoPlayOnStart = false;
			}
		}
	}
	/**
	 * Named preferences file shared under the AudioActivity name; it holds PLAYLIST_MODE and
	 * REPEAT_MODE, unlike the per-activity preferences used for scroll state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev531981.app579990.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * Picks the play mode from this screen's playlist, then from the service, and falls back to
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.PlayMode getPlayMode()
	{
		Playlist.PlayMode playMode = null;
		if (playMode == null)
		{
			if (playlist != null)
			{
				playMode = playlist.playMode;
			}
			else if (audioService != null)
			{
				playMode = audioService.getPlayMode();
			}
			else
			{
				playMode = Playlist.PlayMode.SEQUENTIAL;
			}
		}
		return playMode;
	}
	/**
	 * Scrolls to the first row saved by saveScroll in this activity's own preferences; 0 is used
	 * when nothing was saved.
	 */
	private void restoreScroll()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}
	/**
	 * Stores the first fully visible row as listIndex, plus the playlist's playback state and
	 * current index when a playlist exists; it does nothing until the layout manager has been
	 * created.
	 */
	private void saveScroll()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (for example an empty list, or no row fully visible) is stored as 0 so
			// restoreScroll always gets a valid index.
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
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
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}
	/**
	 * Row taps play the tapped station directly.
	 */
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION for a row that is being removed,
		// are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Dispatches the control bar buttons by view id; unknown ids and a null view do nothing.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int vid = view.getId();
		if (vid == R.id.play)
		{
			// Play re-sends the whole playlist to the service before starting, so the service
			// always plays this screen's list.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, Radio165096.this, audioService.getClass());
				// Resumes at the playlist's current index, or index 0 when there is no playlist.
				intent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (vid == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, Radio165096.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (vid == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, Radio165096.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (vid == R.id.prev)
		{
			// When the service holds this playlist, previous and next go to the service; otherwise
			// only the local current index moves and the rows are redrawn to show it.
			if (isCurrentlyPlaying())
			{
				Intent intent = new Intent(audioService.getPrevAction(), null, Radio165096.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(Radio165096.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (vid == R.id.next)
		{
			if (isCurrentlyPlaying())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, Radio165096.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(Radio165096.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (vid == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on
			// and switches back to SEQUENTIAL.
			if (getPlayMode() == Playlist.PlayMode.SEQUENTIAL)
			{
				setPlayMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlayMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (vid == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle starts
			// from OFF and so goes to ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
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
	/**
	 * Fills the long-press menu for one row. Each entry uses the row position as its item id and
	 * its action kind as the group id (1 ringtone, 2 notification, 3 alarm, 4 share,
	 * CXTM_SHOW_TRACK_INFO details), which onContextItemSelected decodes.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// The track info entry is offered only when the playlist actually returns an item
				// for this position.
				menu.add(CXTM_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a telephony radio; the other sound and share entries
			// depend only on their flags.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	private static boolean firstLaunch = true;
	/**
	 * Sets up the control bar, list and playlist. The playlist is either built synchronously from
	 * resource arrays or requested from Radio165096_PlaylistManager, whose broadcasts then deliver
	 * it; saved instance state restores the track-info dialog data, status text and menu flags
	 * before that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio165096_activity_title);
		// The control bar is inflated from the radio_controls layout into the music_controls stub;
		// with NO_ID the inflated view keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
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
		layoutManager = new LinearLayoutManager(Radio165096.this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks the app index as not yet resolved; it is later used to name the app in share
		// text.
		if (appIconId == -1)
		{
			appIconId = AppUtils.getAppIndex(this);
		}
		boolean showingTrackInfo = false;
		// These keys mirror the ones written in onSaveInstanceState, so changing one side means
		// changing the other.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending track-info item means the info request was in progress at rotation; the
			// local flag then forces an immediate reload by using a zero timeout below.
			if (gettingTrackItem != null)
			{
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play on start only happens on a fresh launch that did not come from the
		// notification, so rotation or returning from the notification does not restart playback.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// When the manager is not already busy, this decides how the playlist is built; otherwise
		// the result of its running job arrives later as a broadcast.
		if (!Radio165096_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio165096_track_types,
				R.array.Radio165096_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// The max age passed to the manager is 24 * 60 * 60 * 1000 = 86,400,000 ms (one
				// day), or 0 while the track info dialog is being restored.
				long timeout = this.showingTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000L;
				loadPlaylist(timeout);
			}
			else
			{
				// Non-expandable playlists are built here from the files, titles, descriptions and
				// types arrays, using the same folder and id as expandPlaylist, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio165096/radio_playlist_11";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio165096_track_files,
					R.array.Radio165096_track_titles,
					R.array.Radio165096_track_descriptions,
					R.array.Radio165096_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.playMode = getPlayMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			// The manager is still working on a job, so only fresh launches recompute whether the
			// refresh menu item is needed; after rotation the saved flag already holds it.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio165096_track_types,
					R.array.Radio165096_track_files);
				needRefresh = playlistExpandable;
			}
			// An expansion already in progress shows the refresh progress; if the menu is not
			// built yet, startRefreshAnimation defers this through progressStartPending.
			if (Radio165096_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null)
		{
			// The display rotation is recorded once at creation.
			rotation = display.getRotation();
		}
		// -1 makes applyThemeColor derive the button and text color from the toolbar theme.
		applyThemeColor(-1);
	}
	/**
	 * Set when the refresh animation was requested before the menu item existed, so
	 * onCreateOptionsMenu can start it; saved across rotation.
	 */
	private boolean progressStartPending;
	/**
	 * Whether the options menu keeps its refresh item; true only for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * Builds the options menu, keeping the share item as a toolbar icon when shareAsAction is set
	 * and removing it otherwise. The refresh item is kept only when needRefresh is set; it is then
	 * cached for the refresh animation, and a pending animation is started.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareAsAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// Clearing refreshItem when the item is removed keeps the animation methods from touching
		// a menu item that is not shown.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStartPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	private MenuItem refreshItem;
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Applies the mode to both this screen's playlist and the service's playlist, which may be a
	 * different object, persists it as PLAYLIST_MODE, and shows the message only when it is
	 * non-empty.
	 */
	private void setPlayMode(Playlist.PlayMode playMode, String message)
	{
		if (playlist != null)
		{
			playlist.playMode = playMode;
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.playMode = playMode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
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
	 * Repeat mode goes to the service through its setter and to the local playlist directly, then
	 * is persisted as REPEAT_MODE in the shared file.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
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
	/**
	 * Reuses one Toast object so quick repeated toggles replace the previous message instead of
	 * queueing a new toast for each tap.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * Handles the options menu; any item not marked handled here is also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.refresh:
				saveScroll();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(Radio165096.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The repeat choices are handled only when a playlist exists; without one they fall
			// through to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// The shuffle choices apply the mode but leave handled false, so the superclass also
			// receives the item.
			case R.id.shuffle_mode_on:
				setPlayMode(Playlist.PlayMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlayMode(Playlist.PlayMode.SEQUENTIAL, null);
				break;
			case R.id.share:
				// Share text prefers the service's now-playing text plus a remote item's URI.
				// Failing that, it uses the prompt for the playlist's current item, and finally
				// the app name.
				String shareText = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0  && !trackTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = getPrompt(playlist.getCurrentItem());
				}
				// Example: with no service track and no current index, the text becomes
				// R.string.listening_to filled with the app's name.
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appIconId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	/**
	 * Asks SetRingtoneService to install a track as a system sound. ringtoneType uses 1 ringtone,
	 * 2 notification and 4 alarm, matching soundTypeName. Each failure (no external storage, no
	 * playlist, no item at the position, a live stream, a ringtone without telephony) shows a
	 * toast and sends nothing.
	 */
	private void setTrackAsSound(int position, int ringtoneType)
	{
		if (isStorageMounted())
		{
			AudioItem item = null;
			if (playlist != null)
			{
				boolean isValidItem = playlist.isValidIndex(position);
				if (isValidItem)
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					// Live streams have no fixed file to install, so they are refused with a
					// message naming the sound type.
					if (item.type.isLiveStream())
					{
						Toast.makeText(Radio165096.this,
							getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == 1)
					{
						Toast.makeText(Radio165096.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}
					// The item, the playlist folder and the type travel as extras; the service
					// does the copying and reports back through SetRingtoneReceiver's broadcasts.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(Radio165096.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Radio165096.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Radio165096.this,
				getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Maps a sound type to its display name: 4 alarm, 1 ringtone, 2 notification; any other value
	 * throws IllegalArgumentException, so callers must pass one of these three.
	 */
	private String soundTypeName(int ringtoneType)
	{
		int nameId;
		if (ringtoneType != 4)
		{
			switch (ringtoneType)
			{
				case 1:
					nameId = R.string.ringtone;
					break;
				case 2:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		}
		else
		{
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}
	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * Binding callback for AudioService. It adopts the service's copy of the playlist when both
	 * describe the same list, so the activity and service share one object. It gives the service
	 * this playlist when the service has none or an empty one, then runs any pending auto-play
	 * request once.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds a reference to the service; the result can be null, which the
			// checks below allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			connected = true;
			updateNowPlaying();
			if (audioService != null && isCurrentlyPlaying()
				&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			// If the service holds a different, non-empty playlist, neither branch runs and the
			// service keeps playing its own list.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// As in refreshList, a track starts only when the service is stopped, or paused on
				// another playlist.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isCurrentlyPlaying();
				// As in refreshList, an explicit track wins; returning here skips the
				// autoPlayOnStart check, which has just been cleared anyway.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}
				if (autoPlayOnStart)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}
		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			connected = false;
		}
	};
	private Playlist playlist;
	/**
	 * Binding callback for the cache service: it names the cache file and starts the loader for
	 * this screen's cache file as soon as the service is available.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.startLoaderIfAvailable("Radio165096_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			activityTask = null;
		}
	};
	private ActivityTask activityTask;
	private boolean connected;
	private boolean binding;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;
	private int rotation = -1;
	/**
	 * Continues a storage permission request started by requestAndSetSound. The request code picks
	 * the sound type (1, 2 or 4), and pendingRingtoneType holds the track position saved there. A
	 * denied result sets nothing, and the pending values are reset in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		int ringtoneType = -1;
		switch (requestCode)
		{
			case PERMISSION_REQUEST_FOR_RINGTONE:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						ringtoneType = 1;
						setTrackAsSound(pendingRingtoneType, ringtoneType);
					}
				}
				break;
			case PERMISSION_REQUEST_FOR_NOTIFICATION:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						ringtoneType = 2;
						setTrackAsSound(pendingRingtoneType, ringtoneType);
					}
				}
				break;
			case PERMISSION_REQUEST_FOR_ALARM:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						ringtoneType = 4;
						setTrackAsSound(pendingRingtoneType, ringtoneType);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}
	/**
	 * Settings.System.canWrite exists from API 23 (M); earlier releases grant writing system
	 * settings at install, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	/**
	 * Returning from the system write-settings screen resumes the stored sound request only if the
	 * permission is now granted and both pending values are still set; otherwise the request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == PERMISSION_REQUEST_FOR_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
				{
					requestAndSetSound(pendingRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * The write-settings code is kept apart from 1 to 3, which double as storage permission
	 * request codes and select the sound type.
	 */
	private static final int PERMISSION_REQUEST_FOR_WRITE_SETTINGS = 50;
	private static final int PERMISSION_REQUEST_FOR_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_FOR_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_FOR_ALARM = 3;
	/**
	 * Context menu group ids; only the sound, share and CXTM_SHOW_TRACK_INFO groups are added by
	 * onCreateContextMenu, the rest are handled by onContextItemSelected when present.
	 */
	private static final int CXTM_SHOW_TRACK_INFO = 6;
	private static final int CXTM_OPTION_DOWNLOAD_AND_PLAY = 11;
	private static final int CXTM_OPTION_DOWNLOAD = 12;
	private static final int CXTM_OPTION_CANCEL_DOWNLOAD = 13;
	private static final int CXTM_OPTION_PLAY = 14;
	private static final int CXTM_OPTION_PAUSE = 16;
	private static final int CXTM_OPTION_STOP = 17;
	private static final int CXTM_OPTION_CLEAR_BOOKMARK = 18;
	private static final int CXTM_OPTION_DELETE = 19;
	/**
	 * Request state carried across the asynchronous permission flows; -1 means no request is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Stores the request and track, then explains why the system write-settings screen is needed;
	 * OK opens that screen for this package and the result returns through onActivityResult.
	 * Cancel, back or any other button clears the pending request.
	 */
	private void requestWriteSettings(int requestType, int track)
	{
		pendingRequestCode = requestType;
		pendingRingtoneType = track;
		showMessageDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The screen is opened for this app's own package, so the user
								// grants the permission to this app only.
								intent.setData(Uri.parse("package:com.mivorio.dev531981.app579990"));
								startActivityForResult(intent, PERMISSION_REQUEST_FOR_WRITE_SETTINGS);
							}
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
							break;
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			});
	}
	/**
	 * Installs the sound immediately when storage writing is already allowed. Otherwise it
	 * requests WRITE_EXTERNAL_STORAGE, first showing an explanation if the system asks for one;
	 * the answer arrives in onRequestPermissionsResult with requestCode.
	 */
	private void requestAndSetSound(final int requestCode, final int track)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = track;
		if (ContextCompat.checkSelfPermission(Radio165096.this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale path asks with pendingRequestCode, which holds the same value as
			// requestCode set just above.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio165096.this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showMessageDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Radio165096.this,
											new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									}
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									{
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
									}
									break;
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(Radio165096.this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Maps request codes to sound types: 1 ringtone, 2 notification, 3 alarm, which is
			// type 4.
			switch (requestCode)
			{
				case PERMISSION_REQUEST_FOR_RINGTONE:
					{
						setTrackAsSound(track, 1);
					}
					break;
				case PERMISSION_REQUEST_FOR_NOTIFICATION:
					{
						setTrackAsSound(track, 2);
					}
					break;
				case PERMISSION_REQUEST_FOR_ALARM:
					{
						setTrackAsSound(track, 4);
					}
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}
	/**
	 * Runs the chosen long-press entry. The group id selects the action and the item id is the row
	 * position; any handled group returns true, and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// An item id of -1 carries no row position, so it is passed to the superclass at once.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		String uri;
		boolean statusChanged = false;
		switch (groupId)
		{
			// Each sound group first checks that writing system settings is allowed, then goes
			// through requestAndSetSound; the enabled flag is checked again, so a disabled feature
			// does nothing.
			case 1:
				{
					if (ringtoneEnabled)
					{
						int requestCode = PERMISSION_REQUEST_FOR_RINGTONE;
						if (canWriteSettings())
						{
							requestAndSetSound(requestCode, itemId);
						}
						else
						{
							requestWriteSettings(requestCode, itemId);
						}
					}
				}
				break;
			case 2:
				{
					if (notificationEnabled)
					{
						int requestCode = PERMISSION_REQUEST_FOR_NOTIFICATION;
						if (canWriteSettings())
						{
							requestAndSetSound(requestCode, itemId);
						}
						else
						{
							requestWriteSettings(requestCode, itemId);
						}
					}
				}
				break;
			case 3:
				{
					if (alarmEnabled)
					{
						int requestCode = PERMISSION_REQUEST_FOR_ALARM;
						if (canWriteSettings())
						{
							requestAndSetSound(requestCode, itemId);
						}
						else
						{
							requestWriteSettings(requestCode, itemId);
						}
					}
				}
				break;
			// Sharing a row uses getPrompt for that row, not the track currently playing.
			case 4:
				{
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								String message = getPrompt(audioItem);
								if (message.length() == 0)
								{
									message = getString(R.string.listening_to,
										AppUtils.getAppName(this, appIconId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(Radio165096.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Radio165096.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
				}
				break;
			// Stores the item and opens the progress dialog; onPrepareDialog for DLG_TRACK_TASK
			// then starts the matching info task.
			case CXTM_SHOW_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							gettingTrackItem = audioItem;
							showDialog(DLG_TRACK_TASK);
						}
					}
				}
				break;
			// Download-and-play builds a play intent for AudioService with the track index,
			// playlist id, manager prefix, title and a pending load intent for the saved playlist
			// file. It wraps that intent in a PendingIntent that the cache service fires when the
			// download completes.
			case CXTM_OPTION_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Separate RequestCodes.next() values keep the play and load
							// PendingIntents distinct, since PendingIntents with equal intents and
							// codes are shared.
							int startRequest = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent intent = new Intent("com.mivorio.dev531981.app579990.audio.action.PLAY", null,
								this, AudioService.class);
							intent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", itemId);
							intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
							{
								intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_MANAGER_PREFIX",
								Radio165096_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								intent.putExtra("com.mivorio.dev531981.app579990.extra.TITLE", title);
							}
							Intent loadIntent = Radio165096_PlaylistManager
								.createLoadIntent(this, "Radio165096_playlist.json");
							intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, startRequest, intent, 0);
							if (pendingIntent != null)
							{
								// A bound cache service downloads directly; otherwise the same
								// request is sent as a DOWNLOAD intent with AUTOPLAY set.
								if (audioCacheService != null)
								{
									uri = audioItem.uri;
									audioCacheService.download(uri, false, true, pendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(Radio165096.this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Plain download, with AUTOPLAY false when going through the intent; live streams and
			// items that are not downloadable are skipped.
			case CXTM_OPTION_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the item is not looked up and
			// nothing happens.
			case CXTM_OPTION_CANCEL_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem audioItem = audioCacheService != null ? playlist.getItem(itemId) : null;
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			// Both CXTM_OPTION_PLAY and the id after it, 15, play the row.
			case CXTM_OPTION_PLAY:
			case CXTM_OPTION_PLAY + 1:
				{
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service holds; otherwise they do nothing.
			case CXTM_OPTION_PAUSE:
				{
					if (audioService != null && playlist != null)
					{
						boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean selected = isSamePlaylist && playlist.isCurrentIndex(itemId);
						if (selected)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case CXTM_OPTION_STOP:
				{
					if (audioService != null && playlist != null)
					{
						boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean selected = isSamePlaylist && playlist.isCurrentIndex(itemId);
						if (selected)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			// Clearing a bookmark resets the saved position to 0. For the row that is playing it
			// first stops playback; for any other row it only needs the cache service. The list is
			// redrawn whenever something changed.
			case CXTM_OPTION_CLEAR_BOOKMARK:
				{
					if (audioService != null && playlist != null)
					{
						boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean selected = isSamePlaylist && playlist.isCurrentIndex(itemId);
						if (selected)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null)
							{
								uri = playlist.getUri(itemId);
								audioCacheService.setProgress(uri, 0);
							}
							statusChanged = true;
						}
						else if (audioCacheService != null)
						{
							uri = playlist.getUri(itemId);
							audioCacheService.setProgress(uri, 0);
							statusChanged = true;
						}
						if (statusChanged)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			// Removes the cached copy of the row's audio, directly or through a DELETE intent to
			// the cache service.
			case CXTM_OPTION_DELETE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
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
	 * Saves the scroll position each time the screen goes to the background, so restoreScroll
	 * finds it after a restart.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveScroll();
		retainedInstance = false;
	}
	private boolean playlistExpandable;
	private boolean autoPlayOnStart;
	private boolean retainedInstance;
	/**
	 * When returning to a stopped screen, an expandable playlist is refreshed from the manager's
	 * last status: EXPANDED expands again, and SAVED loads the saved file, accepting it if it is
	 * at most one day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Radio165096_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}
	/**
	 * Hands the playlist to the manager through its static slot and asks it to write
	 * Radio165096_playlist.json; the slot must be set before the service starts so the save sees
	 * this list.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.mivorio.dev531981.app579990.Radio165096.PlaylistManager.action.SAVE", null,
			Radio165096.this, Radio165096_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165096_playlist.json");
		Radio165096_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Asks the manager to read Radio165096_playlist.json if it is not older than timeout ms; the
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long timeout)
	{
		Intent intent = new Intent("com.mivorio.dev531981.app579990.Radio165096.PlaylistManager.action.LOAD", null,
			Radio165096.this, Radio165096_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165096_playlist.json");
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
		startService(intent);
	}
	/**
	 * Puts an empty playlist with this screen's folder, id and modes in the manager's slot, then
	 * asks the manager to fill it from the four resource arrays and save it afterwards. The
	 * refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev531981.app579990.Radio165096.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio165096_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio165096/radio_playlist_11";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playMode = getPlayMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio165096_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio165096_track_files);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio165096_track_titles);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio165096_track_descriptions);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio165096_track_types);
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165096_playlist.json");
		intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	/**
	 * If the refresh item is not available yet, progressStartPending records the request so
	 * onCreateOptionsMenu can start the animation later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
		}
		progressStartPending = refreshItem == null;
	}
	/**
	 * Collapses the refresh item's action view and drops any deferred start.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStartPending = false;
	}
	/**
	 * Binds to the audio service with a START action and registers the three local receivers. The
	 * null and binding checks keep a second onStart from binding or registering twice, and
	 * updateNowPlaying then shows any state the service already has.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playbackSource = PodcastPreferences.getPlayerType(this);
		// binding stays true until onStop, so a bind that is still in progress is not started
		// again.
		if (!connected && !binding)
		{
			binding = true;
			Intent intent = new Intent("com.mivorio.dev531981.app579990.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev531981.app579990.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev531981.app579990.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531981.app579990.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app579990.Radio165096.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531981.app579990.Radio165096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531981.app579990.Radio165096.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531981.app579990.Radio165096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531981.app579990.Radio165096.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// If the service is not yet bound, audioService is null and this does nothing; the
		// connection callback updates the bar later.
		updateNowPlaying();
	}
	/**
	 * Tears down in the reverse of onStart: saves an expandable playlist unless the manager is
	 * already saving or expanding it, cancels the cache sync, unbinds, unregisters every receiver
	 * and drops cached views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Radio165096_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToFile();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding only when connected; the fields are reset so the next onStart binds again.
		if (connected)
		{
			unbindService(playerConnection);
			connected = false;
			binding = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next lazy lookup finds the current layout's views.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	/**
	 * Cancels a running track-info task before the activity goes away and releases the service
	 * reference.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	public void onResume()
	{
		super.onResume();
	}
	/**
	 * Marks that this instance is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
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
	 * Writes the keys that onCreate reads back. The track info scroll offset is read from the live
	 * dialog view only while that dialog is showing, otherwise the last stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadStatusUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View contentView = trackInfoView.findViewById(R.id.scrollview);
			if (contentView != null)
			{
				trackInfoScrollY = contentView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	/**
	 * Creates the two managed dialogs. DLG_TRACK_INFO shows track details, and both closing it
	 * with OK and cancelling it clear showingTrackInfo. DLG_TRACK_TASK is an indeterminate
	 * progress dialog whose cancel stops the running info task.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DLG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DLG_TRACK_TASK:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Cancelling only removes the dialog when a task exists; the dialog is removed
					// so it is built fresh for the next request.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackItem = null;
								removeDialog(DLG_TRACK_TASK);
							}
						}
					});
				}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	/**
	 * Fills the dialogs each time they are shown. For DLG_TRACK_INFO it writes the stored
	 * track-info strings into the view; for DLG_TRACK_TASK it starts the fetch that fits the item
	 * and returns.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DLG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}
				showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				// The saved scroll offset is applied only when there is a description, and is
				// posted so it runs after the view has been laid out.
				if (showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
					trackInfoDescription))
				{
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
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
		else if (id == DLG_TRACK_TASK)
		{
			// With no pending item the progress dialog has nothing to wait for, so it is removed
			// at the end.
			final AudioItem item = gettingTrackItem;
			if (item != null)
			{
				// Live streams are queried for stream metadata unless their URL is the one
				// recorded as failing; in that case the info dialog shows without metadata.
				if (item.type.isLiveStream())
				{
					if (canQueryStream(item.uri))
					{
						gettingTrackItem = item;
						MetadataTask streamTask = new MetadataTask(new TrackInfoDownloadListener(this, item));
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				gettingTrackItem = item;
				TrackInfoCallback listener = new TrackInfoResultHandler(this, item);
				// Assets are read through an AssetFileDescriptor for the file under the playlist
				// folder.
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try
					{
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : "Radio165096/radio_playlist_11";
						// Example: folder "Radio165096/radio_playlist_11" and uri "a.mp3" give
						// "Radio165096/radio_playlist_11/a.mp3"; an empty folder uses the uri
						// alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the task is dropped and the info dialog
						// is shown with the item's own data and no metadata, posted to run after
						// this prepare call.
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DLG_TRACK_TASK);
									fillTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DLG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				// Any other item is fetched by URL with HtmlInfoTask.
				HtmlInfoTask remoteTask = new HtmlInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DLG_TRACK_TASK);
					}
				});
			}
		}
	}
	// Shows or hides one heading/line/text group of the track info dialog; returns true if the text was shown.
	private boolean showInfoSection(int headingId, int lineId, int textId, String value)
	{
		// Looks up the three views in trackInfoView, which must not be null. A non-empty value
		// shows all three with the text set; null or "" hides them. Returns true only when the
		// text view exists and was filled.
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		if (value != null && value.length() > 0)
		{
			if (heading != null)
			{
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null)
			{
				line.setVisibility(View.VISIBLE);
			}
			if (text != null)
			{
				text.setText(value);
				text.setVisibility(View.VISIBLE);
				return true;
			}
		}
		else
		{
			if (heading != null)
			{
				heading.setVisibility(View.GONE);
			}
			if (line != null)
			{
				line.setVisibility(View.GONE);
			}
			if (text != null)
			{
				text.setVisibility(View.GONE);
			}
		}
		return false;
	}
	/**
	 * Called with the fetched metadata when an info task finishes. The dialog switch is posted
	 * through handler, which was created with the activity, so the swap from progress to info
	 * dialog runs on that thread even if the caller is not.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
	{
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DLG_TRACK_TASK);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
				}
			});
		}
	}
	/**
	 * Writes the dialog fields for one item. Artist, album and year are always cleared, and the
	 * description always comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo metadata)
	{
		String shoutcast;
		// empty() is compared by reference, so the shared empty instance counts as no metadata.
		if (metadata != null && metadata != ShoutcastInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// Example: item title "Station" and song title "Tune" give "Station", two line
			// separators, then "Tune"; an empty song title leaves just "Station".
			trackInfoTitle = metadata.getSongTitle().length() > 0
				? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + lineSeparator
				+ getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator
				+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator
				+ getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator
				+ getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	// Stream info is not requested again for the last URL whose status page failed.
	private boolean canQueryStream(String url)
	{
		// A null URL is never queried.
		return url != null && !url.equals(lastBadStatusUrl);
	}
	/**
	 * True only with a bound cache service and a non-empty name whose file exists at the path the
	 * cache service gives for it.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	/**
	 * Phase of the paused-time blink; each timer tick shows or hides the time label and flips it.
	 */
	private boolean blinkState;
	/**
	 * Timer that blinks the elapsed time while playback is paused; it does nothing while the label
	 * view is not cached.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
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
	 * Restores the label to visible so stopping never leaves it hidden mid-blink; nothing is
	 * stopped while the label is not cached.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Resets the seek bar and time label to zero, looking the seek bar up lazily.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	/**
	 * Polls the service position about once a second and shows it on the seek bar and time label;
	 * it re-posts itself only while the service is playing, so the polling ends once playback
	 * stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int result = audioService.getPosition();
					// -1 means the service has no position; the label shows "0:00".
					if (result != -1)
					{
						seekBar.setProgress(result);
						String prompt = TimeFormatter.format(result);
						setTimeText(prompt);
					}
					else
					{
						seekBar.setProgress(result);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int result = audioService.getPosition();
					if (result != -1)
					{
						String prompt = TimeFormatter.format(result);
						setTimeText(prompt);
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * True whenever the service holds the same playlist as this screen, whether or not anything is
	 * playing; most UI updates and broadcast handling are gated on it.
	 */
	private boolean isCurrentlyPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio165096_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	private static ParentChecker parentChecker = new ParentChecker();
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	/**
	 * Syncs the control bar with the service, but only when the service holds this screen's
	 * playlist. It shows the title and elapsed time and starts position polling while playing;
	 * without a current track it resets the time to "0:00".
	 */
	private void updateNowPlaying()
	{
		if (audioService != null && isCurrentlyPlaying())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is set only when the view is not yet cached, which is why playTrack
				// clears trackTitleView before asking for a refresh.
				if (trackTitleView == null)
				{
					String title = audioService.getNowPlayingText();
					setTitleText(title);
				}
				int result = audioService.getPosition();
				String position = result != -1 ? TimeFormatter.format(result) : "0:00";
				setTimeText(position);
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}
	/**
	 * Shows the pause button only when playback is on and the service holds this screen's
	 * playlist; in every other case the play button is shown instead.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean mine = isCurrentlyPlaying();
		boolean yes = playing && mine;
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(yes ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(yes ? View.VISIBLE : View.GONE);
		}
	}
	private TextView timeCurrentView;
	/**
	 * Created with the activity, so runnables posted to it run on that thread; showTrackInfo and
	 * onPrepareDialog use it to switch dialogs.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	private int toolbarSwatch;
	/**
	 * Paints the control bar with the toolbar's primary color when one was found (-1 means none),
	 * then recolors the controls with the text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int textColor)
	{
		if (primary != -1)
		{
			toolbarSwatch = primary;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarSwatch);
			}
		}
		applyThemeColor(textColor);
	}
	/**
	 * Starting value for the control colors until applyThemeColor replaces it.
	 */
	private int accentColor = -536870913;
	private int accentColorAlt = -536870913;
	/**
	 * Colors the play, pause and stop icons and the title and time text with accentColor. A value
	 * of -1 means derive it from the toolbar theme; if no theme resolves, the previous accentColor
	 * is kept.
	 */
	private void applyThemeColor(int tempColor)
	{
		if (tempColor == -1)
		{
			int toolBarThemeMode = ThemeUtils.resolveToolbarTheme(Radio165096.this, R.attr.toolbar_theme);
			if (toolBarThemeMode != 0)
			{
				tempColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(Radio165096.this, toolBarThemeMode));
				accentColor = tempColor;
			}
		}
		else
		{
			accentColor = tempColor;
		}
		accentColorAlt = accentColor;
		int toolBarThemeMode = ThemeUtils.resolveToolbarTheme(Radio165096.this, R.attr.toolbar_theme);
		if (toolBarThemeMode != 0)
		{
			accentColorAlt = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(Radio165096.this, toolBarThemeMode),
				accentColor);
		}

		ImageView playButtonView = (ImageView) findViewById(R.id.play);
		if (playButtonView != null)
		{
			playButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
		if (pauseButtonView != null)
		{
			pauseButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(accentColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setTextColor(accentColor);
		}
		ImageView stopButtonView = (ImageView) findViewById(R.id.stop);
		if (stopButtonView != null)
		{
			stopButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Feature switches for the long-press menu and share item; as set here, only sharing is on and
	 * the sound entries are not offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * App index used for the app name in share text; -1 until onCreate fills it.
	 */
	int appIconId = -1;
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			// PHONE_TYPE_NONE means no telephony radio; a missing TelephonyManager is treated as
			// having telephony.
			return phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}
	// The same listener handles both dialog buttons; it checks which button was pressed.
	private void showMessageDialog(String message, DialogInterface.OnClickListener positiveListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		// Cancel uses the same listener as OK, so each caller's listener clears its pending
		// request on any button other than positive.
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveListener)
			.setNegativeButton(android.R.string.cancel, positiveListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Listens for the ringtone service's success and error broadcasts, registered in onStart and
	 * removed in onStop; both currently need no UI response.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String broadcastAction = intent.getAction();
			if ("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_SET".equals(broadcastAction))
			{
			}
			else if ("com.mivorio.dev531981.app579990.SetRingtoneService.ERROR".equals(broadcastAction))
			{
			}
		}
	}
	// Moves the service onto a newly loaded playlist, keeping its current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Requires a service that already has a playlist; otherwise newPlaylist is simply handed
		// over. When called from PlaylistManagerReceiver, playlist already refers to newPlaylist,
		// so the check below compares the service's list with the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.ensureInitialized();
				// A service playing another playlist is left untouched; for a same-identity list
				// the current track is carried over.
				if (!currentPlaylist.isEqualTo(playlist))
				{
					if (!currentPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's index is trusted when its item matches the service's current
					// item. Otherwise the current item is looked up in the new list, first as an
					// item and then by URI; an index the new list does not hold leaves its own
					// current index unchanged.
					int currentIndex = currentPlaylist.getCurrentIndex();
					if (currentIndex == -1
						|| !AudioItem.areSame(currentPlaylist.getItem(currentIndex),
						audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the service's playback state so saved state and UI match
				// what is playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Handles the playlist manager's results: a loaded or expanded list becomes this screen's
	 * playlist and the service's, a missing saved file triggers an expansion, and an expansion
	 * error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev531981.app579990.Radio165096.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// serviceRunning is judged against the old playlist before it is replaced: false
				// when there is no service or the service holds another playlist, true when the
				// service has none.
				boolean serviceRunning = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					serviceRunning = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// getPlayMode still reads the old playlist here, so the loaded list keeps the play
				// mode already in use while repeat is reset to OFF.
				Playlist.PlayMode playMode = getPlayMode();
				Playlist newPlaylist = Radio165096_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					syncServicePlaylist(playlist);
					refreshList();
					// The loaded list is saved again right away, so the file reflects the modes
					// just applied.
					savePlaylistToFile();
					if (serviceRunning)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null && isCurrentlyPlaying()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev531981.app579990.Radio165096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file (missing or older than the max age) falls back to building
				// the list by expansion.
				expandPlaylist();
			}
			else if ("com.mivorio.dev531981.app579990.Radio165096.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceRunning = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					serviceRunning = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayMode playMode = getPlayMode();
				Playlist newPlaylist = Radio165096_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (serviceRunning)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The animation stops even when the manager supplied no playlist.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev531981.app579990.Radio165096.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev531981.app579990.Radio165096.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Enum.valueOf throws on a status name the enum does not define; only
					// ERROR_EXPANDING needs handling here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							{
								stopRefreshAnimation();
							}
							break;
						default:
							break;
					}
				}
			}
		}
	}
	private Toast toast = null;
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoYear;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoTitle;
	private View trackInfoView;
	private static final int DLG_TRACK_TASK = 3;
	private static final int DLG_TRACK_INFO = 2;
	private int autoPlayTrack = -1;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Background pass that brings cache states in line with the playlist and player. Downloaded
	 * files are locked only when on Wi-Fi and the file exists, and unlocked or reset otherwise.
	 * Queued items are downloaded when connected, and the current track gets its live playing
	 * state. It returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Radio165096 activity;
		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist activityPlaylist = activity.playlist;
			boolean updateList = false;
			// All work needs a playlist and a bound cache service; without either the task reports
			// no change.
			if (activityPlaylist != null && activity.audioCacheService != null)
			{
				boolean inWifi = NetworkState.isWifiConnected();
				boolean connected = NetworkState.isConnected();
				if (activity.audioService != null)
				{
					boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if (activity.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A locked entry stays locked only while on Wi-Fi with its file
								// present.
								if (cacheItem.locked)
								{
									if (!(inWifi && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setLocked(uri, false);
										updateList = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An unlocked DOWNLOADED entry is locked when the file is
									// there on Wi-Fi, else reset to NONE so it can be fetched
									// again.
									if (inWifi && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setLocked(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updateList = true;
								}
								CacheItem.CacheState workingStatus = cacheItem.state;
								// Queued entries start downloading once any network is up, again
								// skipping live streams and items that are not downloadable.
								if (connected && workingStatus == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((workingStatus == CacheItem.CacheState.PLAYING
									|| workingStatus == CacheItem.CacheState.STREAMING)
									&& (!isPlaylist || !isCurrent))
								{
									// A playing state left on an item that is not the current track is reset.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updateList = true;
								}
							}
							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused; in any other service state it is left as is.
							if (isPlaylist && isCurrent)
							{
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying())
								{
									playState = activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, playState);
								updateList = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the lock and DOWNLOADED reconciliation
					// runs, and every entry that reaches the end of this pass counts as a change.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.locked)
								{
									if (inWifi && activity.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setLocked(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (inWifi && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setLocked(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								updateList = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService acs = activity.audioCacheService;
			}
			return updateList;
		}
		/**
		 * Redraws the list only when the pass changed something and the task was not cancelled in
		 * the meantime.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean updateList = (Boolean) result;
			if (!isCancelled() && updateList && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected void onCancelled()
		{
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Applies audio service broadcasts to the control bar: playback state, elapsed position,
	 * now-playing text and error messages.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String broadcastAction = intent.getAction();
			// Broadcasts about a playlist other than this screen's are ignored, so another
			// screen's playback does not change this bar.
			if (!isCurrentlyPlaying())
			{
				return;
			}
			if ("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED".equals(broadcastAction))
			{
				String state = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(state);
				switch (currentState)
				{
					case Preparing:
						{
							if (audioService != null)
							{
								String subTitle = audioService.getNowPlayingText();
								setTitleText(subTitle);
							}
							updatePlayButtons(true);
							stopBlinking();
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
						}
						break;
					// On stop the bar is reset and the title cleared, unless the title already
					// shows the "no track" text.
					case Stopped:
						{
							resetProgress();
							updatePlayButtons(false);
							stopBlinking();
							String current = statusText;
							if (current != null && !current.equals(getString(R.string.no_track)))
							{
								setTitleText("");
							}
						}
						break;
					case Playing:
						{
							updateNowPlaying();
							updatePlayButtons(true);
							stopBlinking();
						}
						break;
					// Paused playback shows the play button and blinks the elapsed time instead of
					// clearing it.
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change also redraws the rows, which show per-track state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED".equals(broadcastAction))
			{
				// The position comes from the SEEK_POSITION extra, 0 when absent; the seek bar is
				// updated only if it has been found.
				if (seekBar != null)
				{
					final int position = intent.getIntExtra("com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String prompt = TimeFormatter.format(position);
					setTimeText(prompt);
				}
				else
				{
					final int position = intent.getIntExtra("com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
					String prompt = TimeFormatter.format(position);
					setTimeText(prompt);
				}
			}
			else if ("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction))
			{
				String newTitle = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the "no track" text. While the service is stopped, a new
				// title is blanked unless the bar currently shows "no track".
				if (newTitle == null || newTitle.length() == 0)
				{
					newTitle = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					String current = statusText;
					if (current != null && !current.equals(getString(R.string.no_track)))
					{
						newTitle = "";
					}
				}
				setTitleText(newTitle);
			}
			else if ("com.mivorio.dev531981.app579990.broadcast.TRACK_CHANGED".equals(broadcastAction))
			{
			}
			else if ("com.mivorio.dev531981.app579990.broadcast.ERROR".equals(broadcastAction))
			{
				// Error messages replace the title; a broadcast without a message changes nothing.
				String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTitleText(errorMessage);
				}
			}
		}
	}
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	int trackInfoScrollY;
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Status URL that failed most recently; canQueryStream skips it, and it is saved and restored
	 * with the instance state. volatile makes writes from other threads visible here.
	 */
	volatile String lastBadStatusUrl;
	/**
	 * True while the track info dialog is meant to be showing; set when the info is filled and
	 * cleared by the dialog's OK or cancel.
	 */
	boolean showingTrackInfo;
}
