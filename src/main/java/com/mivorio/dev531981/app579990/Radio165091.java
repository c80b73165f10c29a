/*
 * Shows a radio playlist in a RecyclerView and controls playback by sending action intents to
 * AudioService, which the activity also binds to so it can read state directly. The playlist
 * either comes straight from string-array resources or, when it is expandable, from
 * Radio165091_PlaylistManager, which loads, expands and saves it asynchronously and reports back
 * through local broadcasts. AudioService broadcasts state, position, now-playing text and errors,
 * and AudioServiceReceiver applies them to the controls only while the service holds this
 * activity's playlist. Context-menu actions cover playing, caching, track info lookups, sharing,
 * and saving a track as a ringtone, notification or alarm sound. That last action runs a
 * permission chain through the write-settings screen, the storage permission request and
 * SetRingtoneService. Receivers and the service binding are set up in onStart and torn down in
 * onStop, so every field they feed can be null outside that window.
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
 * The activity is the click listener for the control buttons, and it is also the row-click and
 * context-menu listener passed to PlaylistAdapter. It holds its own Playlist, which may be
 * replaced by the service's playlist object or by the playlist manager's result. The UI, the
 * service and the cache service all read the current track index and playback state from that
 * object.
 */
public class Radio165091 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean firstRun = true;
  
  // Checks whether the parent activity can be reached.
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  
  /**
   * Null until playbackConnection delivers the service and again after onDestroy. It is not
   * cleared on unbind, so after onStop it can still refer to the last service instance. Every use
   * is null-guarded for this reason.
   */
  private AudioService audioService;
  /**
   * True only between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
   * onStop uses it to decide whether unbindService may be called.
   */
  private boolean serviceBound = false;
  /**
   * Set before each bindService call so that onStart does not issue a second bind while one is
   * outstanding. onStop clears it together with serviceBound.
   */
  private boolean bindPending = false;
  /**
   * Created in onCreate and used to read the first fully visible row when saving the scroll
   * position, and to scroll back to it when restoring.
   */
  protected LinearLayoutManager layoutManager;

  /**
   * These flags gate the context-menu entries. An entry is added, and its selection honoured, only
   * while the matching flag is true, so with all of them false the ringtone, notification, alarm
   * and share actions stay hidden.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareContextEnabled = false;
  /**
   * When true, onCreateOptionsMenu keeps the share item as an always-shown action icon. When
   * false, the item is removed from the menu.
   */
  private boolean showShareAction = false;
  /**
   * Together with pendingTrackIndex, this carries the sound request across permission round trips.
   * onRequestPermissionsResult and onActivityResult receive only a request code, so the track
   * index must be remembered here. A value of -1 means no request is pending.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  
  /**
   * A single Toast reused by showToast. Each message replaces the text of the same object instead
   * of creating a new toast for every call.
   */
  private Toast toast = null;
  
  // Theme colors.
  private int themeColor = 0xdfffffff, themeColorAlt = 0xdfffffff;
  /**
   * The last swatch colour from onToolbarSwatchReady, painted behind the music controls container.
   */
  private int swatchColor;
  
  /**
   * True only on a fresh launch (no saved state) that did not come from a notification. Whichever
   * of refreshAdapter or onServiceConnected first sees both a playlist and a service consumes it,
   * so autoplay happens at most once.
   */
  private boolean autoPlayOnStart;
  /**
   * The track index from the AUTO_PLAY_TRACK extra, or -1 when none was given. It is reset to -1
   * after its one use, so a later refresh does not restart the track.
   */
  private int autoPlayTrack = -1;
  /**
   * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
   * cleared in onPause.
   */
  private boolean pausedForRetain;
  /**
   * Found lazily, only in the Stopped branch of AudioServiceReceiver, and cleared in onStop. Until
   * that lookup has happened, the progress paths update only the time text.
   */
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Looked up lazily by setTimeText. The blink timer and the progress runnable both use it, and
   * both check it for null first.
   */
  private TextView timeCurrentView;
  /**
   * The visibility the next blink tick will apply. Each tick flips it, so the time text alternates
   * between visible and invisible while uiTimer runs.
   */
  private boolean timeVisible = false;

  // Blinks the current time while playback is paused.
  private BlinkTimer uiTimer = new BlinkTimer(new Runnable() {
    // Each tick applies the stored visibility and then inverts it. Two ticks give one full on/off
    // cycle of the current-time text.
    @Override public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });
  
  /**
   * Created with the activity on the main thread, so runnables posted to it run on the UI thread.
   * showTrackInfo and the track info error path use it to move results from background tasks onto
   * the UI.
   */
  private final Handler handler = new Handler();
  
  // Display rotation
  private int displayRotation = -1;
  
  /**
   * Defers fully to the base activity's back handling.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  /**
   * Picks the play mode in this order: the local playlist's mode, then the bound service's mode,
   * then SEQUENTIAL when neither exists. This keeps the shuffle toggle and newly built playlists
   * consistent with whatever is already playing.
   */
  private Playlist.PlayMode getPlaylistMode() {
    Playlist.PlayMode shuffleMode = null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.playMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getPlayMode();
      } else {
        shuffleMode = Playlist.PlayMode.SEQUENTIAL;
      }
    }
    
    return shuffleMode;
  }
  
  /**
   * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
   * gives "Song (A, 1999)". A remote item then gets a space and its URI appended. An item with no
   * title falls back to its URI alone. A null item, or one with neither title nor URI, yields an
   * empty string.
   */
  private String getListeningToText(AudioItem item) {
    String text = "";

    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        text = item.title;
        
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        
        // The parenthesis is added only when at least one of artist, album or year is non-empty.
        // Items are joined with ", " in that fixed order, whichever of them is present first.
        if (hasArtist || hasAlbum || hasYear) {
          text += " (";
          if (hasArtist) {
            text += artist;
            if (hasAlbum)                  text += ", " + album;
            if (hasYear)                   text += ", " + year;
          } else if (hasAlbum) {
            text += album;
            if (hasYear)                   text += ", " + year;
          } else {
            if (hasYear)                   text += year;
          }
          text += ")";
        }
        
        // Remote items also carry their URI in the text, so the recipient of the share gets a
        // playable address.
        if (item.isRemote()) {
          if (text.length() > 0)           text += " ";
          text += item.uri;
        }
      } else if (item.uri != null && item.uri.length() > 0) {
        text = item.uri;
      }
    }

    // The text always goes through the listening_to format string, even when it is empty. The
    // result therefore carries at least that template's own wording.
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Scrolls to the row stored under "listIndex" by saveListState. The default is 0 when nothing
   * was saved, so a first run starts at the top.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }
  
  /**
   * Saves the first completely visible row, plus the playlist's playback state name and current
   * index. commit() writes synchronously, so the values are on disk before onPause returns.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
      // example when the list is empty. That value is stored as 0 so the restore always gets a
      // valid position.
      if (pos == -1) {
        pos = 0;
      }
      
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", pos);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Moves the local playlist to the index and looks up the item through the adapter, so the
   * adapter must already hold this same playlist. The play request goes out as a started-service
   * intent carrying TRACK_INDEX. Without a bound service, only the local index changes and nothing
   * plays.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(index);
    }
    
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      // Autoplay is switched off because the explicit play intent below starts the track. The
      // service then does not also start one by itself.
      audioService.setAutoPlay(false);
      
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      serviceIntent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", index);
      startService(serviceIntent);
      // Clearing the cached title view makes the next updatePlaybackUi call re-find it and write
      // the service's now-playing text into it.
      trackTitleView = null;
      // If the binding is not up yet, binding here makes onServiceConnected run later, and it
      // refreshes the UI. When the service is already bound, the UI is refreshed at once.
      if (!serviceBound) {
        bindPending = true;
        bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Registers a freshly built playlist with the manager as the target, then asks the manager to
   * expand it from the track resource arrays and save the result to the JSON file. The manager's
   * later PLAYLIST_EXPANDED or ERROR broadcast stops the refresh animation started here.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio165091_PlaylistManager.class);
    
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder         = "Radio165091/radio_playlist_7";
    builder.source         = Playlist.PlaylistSource.AUTOMATIC;
    builder.playMode       = getPlaylistMode();
    builder.repeatMode     = Playlist.RepeatMode.OFF;
    builder.id             = this.getClass().getName();
    // The manager takes its working playlist from this static holder. It must therefore be set
    // before startService delivers the EXPAND intent.
    Radio165091_PlaylistManager.setCurrentPlaylist(builder.build());
    
    expandIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165091_track_files);
    expandIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165091_track_titles);
    expandIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165091_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165091_track_types);
    expandIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165091_playlist.json");
    expandIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(expandIntent);
    startRefreshAnimation();
  }
  
  /**
   * Creates the adapter on the first call and only swaps the playlist on later calls, so scroll
   * and view state survive reloads. It also runs the one-shot autoplay once both a playlist and a
   * service exist. Callers include onCreate for resource-built playlists and the manager receiver.
   */
  private void refreshAdapter() {
    // Set up the RecyclerView adapters.
    if (recyclerView == null) {
      return;
    }
    
    if (recyclerView.getAdapter() == null) {
      RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio165091);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    
    restoreScrollPosition();
    
    // Start autoplay once both the playlist and the audio service are available.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        // A specific track was requested by the starting intent.
        boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
        // Autoplay starts only when the service is stopped, or paused on a different playlist.
        // Example: paused on this same playlist leaves it paused, while paused on another station
        // switches to this one.
        if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayOnStart) {
        // Autoplay-on-start is honored only if the current track isn't
        // paused in this playlist.
        boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame)) {
          playTrack(0);
        }
      }
      // Cleared whenever both playlist and service are present, even if nothing was started. A
      // later reload therefore cannot trigger autoplay again.
      autoPlayOnStart = false;
    }
  }

  /**
   * A preferences file shared under a fixed name, not the per-activity getPreferences file.
   * setPlaylistMode and setRepeatMode write PLAYLIST_MODE and REPEAT_MODE here.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev531981.app579990.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Dispatches by view id. Play, pause and stop only send intents to the service, and the
   * resulting state arrives back through AudioServiceReceiver broadcasts. Prev and next act on the
   * service only while it holds this playlist; otherwise they just move the local selection.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // The playlist is pushed to the service before the play intent, so the index in
          // TRACK_INDEX refers to this playlist's items.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          // Resumes from the playlist's current index. With no playlist, index 0 is sent.
          int index = playlist != null ? playlist.getCurrentIndex() : 0;
          serviceIntent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", index);
          serviceIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
          startService(serviceIntent);
          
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
        // "Previous" pressed.
        if (isPlayingThisPlaylist()) {
          // This playlist is currently playing, so send the previous intent
          // to the audio service.
          Intent previousIntent = new Intent(audioService.getPrevAction(),
              null, this, audioService.getClass());
          startService(previousIntent);
        } else {
          // Our playlist is not currently playing, so just update the current
          // track of the playlist.
          if (playlist != null) {
            // Moves only the local playlist's current index. notifyDataSetChanged then redraws the
            // rows so the new selection is highlighted without starting playback.
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Radio165091.this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        // "Next" pressed.
        if (isPlayingThisPlaylist()) {
          // This playlist is currently playing, so send the next intent
          // to the audio service.
          Intent nextIntent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(nextIntent);
        } else {
          // Our playlist is not currently playing, so just update the current
          // track.
          if (playlist != null) {
            // MANUAL tells the playlist that this advance came from the user rather than from a
            // track ending.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle indicator pressed.  Toggle between sequential and shuffle.
        if (getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.PlayMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.PlayMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat indicator pressed.  Advance to the next repeat mode.
        switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

          default:
            break;
        }
      }
    }
  }
  
  /**
   * Writes the mode into both the local playlist and the service's playlist, because these can be
   * different objects. The mode name is persisted in the audio preferences. The toast appears only
   * for non-empty text, so the menu callers pass null to change the mode silently.
   */
  private void setPlaylistMode(Playlist.PlayMode playlistMode, String toastString) {
    if (playlist != null) {
      playlist.playMode = playlistMode;
    }
    
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.playMode = playlistMode;
    }
    
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playlistMode.name());
        editor.commit();
      }
    }
    
    // Toast the user.
    if (toastString != null && toastString.length() > 0) {
      showToast(toastString);
    }
  }
  
  /**
   * The repeat mode goes through the service's setter and into the local playlist field, and its
   * name is persisted. As with setPlaylistMode, a null or empty toast string means no message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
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
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    
    // Toast the user.
    if (toastString != null && toastString.length() > 0) {
      showToast(toastString);
    }
  }
  
  /**
   * The playing flag is honoured only while the service holds this playlist, so another station's
   * playback leaves the play button showing. Exactly one of play and pause is visible after each
   * call.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing = playing && isPlayingThisPlaylist();
    
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Empty or null text shows nothing. Otherwise the shared toast is created once with empty text
   * and then re-texted for each message.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }
  
  /**
   * Does nothing unless the service holds this playlist. A position of -1 from the service is
   * shown as 0:00. While the service is playing, it schedules progressRunnable one second ahead to
   * keep the time moving.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int time = audioService.getPosition();
        setTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.postDelayed(progressRunnable, 1000);
        }
      } else {
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }
  
  /**
   * Polls the service position once per second and reposts itself only while the service reports
   * playing. Pausing or stopping therefore ends the polling loop on its next tick.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int time = audioService.getPosition();
          if (time != -1) {
            seekBar.setProgress(time);
            setTimeText(TimeFormatter.format(time));
          } else {
            seekBar.setProgress(time);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // Post the next progress update.
            seekBar.postDelayed(this, 1000);
          }
        } else {
          int time = audioService.getPosition();
          if (time != -1) {
            setTimeText(TimeFormatter.format(time));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // Post the next progress update.
            timeCurrentView.postDelayed(this, 1000);
          }
        }
      }
    }
  };
  
  /**
   * Finds the time view on first use and caches it. If the layout has no such view, the call does
   * nothing.
   */
  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }
  
  /**
   * Negative positions are ignored. Any other position is played through playTrack, which needs
   * the adapter's item at that index.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    
    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Hands the current playlist to the manager through its static holder, then asks it to write the
   * JSON file. The holder is set before startService, so the manager reads this playlist when it
   * handles SAVE.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.action.SAVE",
        null, this, Radio165091_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165091_playlist.json");
    Radio165091_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  /**
   * Resolved in onCreate through AppUtils.getAppIndex. It selects the app name used in share text
   * when no track text is available.
   */
  int appId = -1;
  
  /**
   * Builds the analytics event name by lower-casing the prefix and adding "_event", which gives
   * "radio_event".
   */
  private static String getEventName() {
    String prefix = "Radio";
    return (prefix.toLowerCase() + "_event");
  }
  
  /**
   * Also records the text in statusText. That value is saved in instance state and compared with
   * the no_track string by the stopped-state logic in AudioServiceReceiver.
   */
  private void setTrackTitle(String title) {
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }
  
  /**
   * A colour of -1 means derive it: the primary colour of the toolbar theme, if that theme
   * attribute resolves. Any other value is used as given. The accent colour of the same theme,
   * falling back to themeColor, becomes themeColorAlt. The primary colour then tints the play,
   * pause and stop icons and the title and time text. If no theme resolves, the initial default
   * colour remains.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      // Derive the control color from the "toolbar_theme" app style, if set.
      int resId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
      if (resId != 0) {
        themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, resId));
      }
      
    } else {
      themeColor = color;
    }
    themeColorAlt = themeColor;
    
    int resId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
    if (resId != 0) {
      themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, resId), themeColor);
    }
    
    ImageView iv = (ImageView)findViewById(R.id.play);
    if (iv != null) {
      iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView)findViewById(R.id.pause);
    if (iv != null) {
      iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView tv = (TextView)findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(themeColor);
    }
    
    tv = (TextView)findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(themeColor);
    }
    
    iv = (ImageView)findViewById(R.id.stop);
    if (iv != null) {
      iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }
    
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio165091_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  /**
   * The names of the activities that count as this one's parents come from a string-array
   * resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  /**
   * Reachability is decided by the shared static ParentChecker with the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  /**
   * Sets up the views and controls, restores track info and refresh state from a saved bundle,
   * reads the autoplay extras, and then obtains a playlist. The playlist is either loaded through
   * the manager or built from resources. A load through the manager finishes later in
   * PlaylistManagerReceiver, while the resource path fills the adapter before onCreate returns.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio165091_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // An inflated id of NO_ID keeps the ids of the inflated controls layout instead of replacing
      // the root id.
      stub.setInflatedId(View.NO_ID);
      View inflatedStub = stub.inflate();
      // If inflation yields nothing, the stub is hidden so no empty space is left for the
      // controls.
      if (inflatedStub == null) {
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
    
    // Set up the RecyclerView.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);

    // Fixed size lets the RecyclerView skip re-measuring itself when rows change. That is correct
    // only because the list's own size does not depend on its contents.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    if (appId == -1) {
      appId = AppUtils.getAppIndex(this);
    }
    
    // This local flag is also set when a track info fetch was in flight. That way the playlist
    // load below asks for a fresh playlist, not a cached one, in either case.
    boolean showingTrackInfo = false;
    
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
      this.showingTrackInfo = showingTrackInfo;
      lastBadStatusUrl = savedInstanceState.getString(SAVED_LAST_BAD_7_HTML);
      // Restoring the item lets the managed progress dialog's onPrepareDialog start the metadata
      // fetch again for the same track after a recreate.
      gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
      if (gettingTrackInfoItem != null) {
        showingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
      // Puts the last shown status text back into the title view right away, before the service
      // reconnects and sends newer text.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY);
      needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
    }
    
    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      // AUTO_PLAY_TRACK defaults to -1, meaning no specific track. FROM_NOTIFICATION defaults to
      // false.
      autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
      fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
    }
    
    // Autoplay on start is true only for a fresh start of the activity that
    // was not invoked from a notification.
    autoPlayOnStart = savedInstanceState == null &&
        !fromNotification;
    
    // If the manager is already loading or expanding, a request is in flight and its broadcast
    // will deliver the playlist. Otherwise this branch starts a load, or builds the playlist from
    // resources.
    if (!Radio165091_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio165091_track_types, R.array.Radio165091_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAge;
        
        // Accept a saved playlist up to one day old, unless track info is
        // being shown or requested.
        if (this.showingTrackInfo || showingTrackInfo) {
          maxAge = 0;
        } else {
          maxAge = 1000L*60*60*24;  // One day
        }
        loadPlaylist(maxAge);
      } else {
        // Non-expandable playlists come entirely from the four resource arrays. They are built
        // synchronously and shown at once, with no manager round trip.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder         = "Radio165091/radio_playlist_7";
        builder = builder.fromResources(this, R.array.Radio165091_track_files,
            R.array.Radio165091_track_titles, R.array.Radio165091_track_descriptions,
            R.array.Radio165091_track_types);
        builder.source         = Playlist.PlaylistSource.AUTOMATIC;
        builder.playMode       = getPlaylistMode();
        builder.repeatMode     = Playlist.RepeatMode.OFF;
        builder.id             = this.getClass().getName();
        playlist = builder.build();
        refreshAdapter();
      }
    } else {
      // Only on a fresh start are the expandable and refresh flags recomputed. After a recreate,
      // the values restored from the bundle are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio165091_track_types, R.array.Radio165091_track_files);
        needRefreshAction = playlistExpandable;
      }
      // While the manager is still expanding, the refresh animation is shown. If the menu item
      // does not exist yet, the animation is deferred.
      if (Radio165091_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    
    // Hardware volume keys adjust the music stream while this activity is in front, even when
    // nothing is playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this,
        (LinearLayout)findViewById(R.id.contentAdLayout));
    
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();
    // The rotation is recorded only when a display is available; otherwise it stays -1.
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // The first colour pass derives colours from the theme. onToolbarSwatchReady repaints later
    // with the toolbar's text colour.
    applyThemeColors(-1);
  }
  
  // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
  private void requestRingtonePermission(int requestCode, int trackIndex) {
    // The request is saved before any dialog or permission prompt, because the callbacks that
    // continue the flow receive only the request code. The track index has to come from these
    // fields.
    this.pendingRingtoneType = requestCode;
    this.pendingTrackIndex = trackIndex;
    
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the platform says a rationale is due, the explanation dialog comes first. Only its
      // positive button issues the permission request, using the saved request code so the result
      // maps back to the sound type. Declining or cancelling clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(
            R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Ask for the WRITE_EXTERNAL_STORAGE permission.
                ActivityCompat.requestPermissions(Radio165091.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRingtoneType
                );
                break;
                
              case DialogInterface.BUTTON_NEGATIVE:
                // The user declined, so don't set the sound after all.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
                
              default:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface arg0) {
            // The dialog was canceled, so don't set the sound after all.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        });
        
      } else {
        // The result arrives in onRequestPermissionsResult with the same code, 1, 2 or 3, which
        // selects the sound type there.
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode
        );
      }
      
    } else {
      // We already have permission to save a file to disk.
      switch (requestCode) {
        case 1:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
          
        case 2:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
          
        case 3:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Opens the system write-settings screen for this package with request code 50. onActivityResult
   * checks canWriteSettings for code 50 and, if allowed, continues into requestRingtonePermission
   * with the pending values. Example: alarm (3) on API 23+ without write access goes dialog, then
   * settings screen, then code 50, then storage permission, then setAsRingtone with TYPE_ALARM.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    this.pendingRingtoneType = requestCode;
    this.pendingTrackIndex = trackIndex;
    
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            // Open the system screen that grants the WRITE_SETTINGS permission.
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev531981.app579990"));
            startActivityForResult(intent, 50);
            break;
          }
            
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
            break;
            
          default:
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    },
    new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface arg0) {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * The same click listener serves both buttons, so the listener must switch on the button id.
   * Dismissing the dialog by back or outside touch goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
       .setMessage(message)
       .setPositiveButton(android.R.string.ok, clickListener)
       .setNegativeButton(android.R.string.cancel, clickListener)
       .setOnCancelListener(cancelListener)
       .create()
       .show();
  }
  
  /**
   * Each entry's group id encodes the action and its item id carries the row position.
   * onContextItemSelected reads both back. Entries are added only for a valid index. Track info
   * needs a non-null item, and the ringtone entry also needs a phone-capable device.
   */
  @Override public final void onCreateContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      
      if (ringtoneEnabled && isPhoneCapable()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareContextEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * The item id is the row position, and -1 means the entry did not come from a row, so it goes to
   * the base class. The group id selects the action. Any recognised group returns true, even when
   * its enabling flag is off, while unknown groups fall through to super.
   */
  @Override public boolean onContextItemSelected(MenuItem item) {
    final int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    
    switch (item.getGroupId()) {
      // Set as alarm.
      case 3:
        // Write-settings access is checked first because setting a system sound needs it. Without
        // it, the flow detours through the settings screen before the storage permission is
        // requested.
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;
        
      // Set as notification sound.
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;
        
      // Set as ringtone.
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;
        
      // Play the selected track.
      case 14:
      // Both of these group ids play the selected row through the normal playTrack path.
      case 15:
        playTrack(position);
        
        getEventName();
        getActivityTitleForAnalytics();
        break;
        
      // Plays through the cache. A PendingIntent aimed at AudioService carries the track index,
      // player type, playlist id, manager prefix, title and a nested PendingIntent that reloads
      // the saved playlist. The cache service fires it once enough of the download is present.
      // Live streams and non-downloadable items are skipped.
      case 11:
        // "Play" through the cache.  This needs an audio item that can be
        // downloaded.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() &&
              !audioItem.type.isLiveStream()) {
            
            // Every PendingIntent here gets its own code from RequestCodes.next(). With flag 0,
            // two PendingIntents of equal intents and equal codes would match, so distinct codes
            // keep them apart.
            int intentId = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String trackTitle = audioItem.title;
            Intent creatingIntent = new Intent(
                "com.mivorio.dev531981.app579990.audio.action.PLAY",
                null,
                this,
                AudioService.class);
            creatingIntent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", position);
            creatingIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              creatingIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            creatingIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_MANAGER_PREFIX",
                Radio165091_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) {
              creatingIntent.putExtra("com.mivorio.dev531981.app579990.extra.TITLE", trackTitle);
            }
            Intent loadIntent = Radio165091_PlaylistManager.createLoadIntent(this,
                "Radio165091_playlist.json");
            creatingIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent creatingPi = PendingIntent.getService(this, intentId,
                creatingIntent, 0);
            if (creatingPi == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              
            } else {
              // A bound cache service is called directly, without a notification and with autoplay
              // on. Otherwise a DOWNLOAD intent carries the same URI and PendingIntent to the
              // service.
              if (audioCacheService != null) {
                // The AudioCacheService sends the "creating" intent to the
                // AudioService once the download allows playback.
                String uri = audioItem.uri;
                boolean showNotification = false;
                boolean autoplay = true;
                audioCacheService.download(uri, showNotification, autoplay, creatingPi);
              } else {
                Intent intent = new Intent(
                    "com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                
                intent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY_INTENT", creatingPi);
                startService(intent);
              }
              
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
        }
        break;
        
      case 16: {
        // If we are currently playing this playlist, pause the track.
        if (audioService != null &&
            playlist != null) {
          boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
          
          // The pause goes out only when the service holds this playlist and the row is its
          // current track. Other rows are ignored.
          if (isPlaylistSame && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent audioServiceIntent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());
            startService(audioServiceIntent);
          }
        }
        break;
      }
      
      // Storing the item and showing the progress dialog is enough. onPrepareDialog for that
      // dialog picks the item up and starts the matching metadata task.
      case 6: {
        // Get info about selected track.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            gettingTrackInfoItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      }
        
      // Delete from the cache.
      case 19:
        // Removes the cached file for the row's URI, directly when the cache service is bound or
        // through a DELETE intent otherwise.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(audioItem.uri);
            } else {
              Intent intent = new Intent(
                  "com.mivorio.dev531981.app579990.AudioCache.action.DELETE",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              intent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;
        
      // Cancel the download of the selected item.
      case 13:
        // Cancelling needs the bound cache service. Without it the selection does nothing.
        if (playlist != null &&
            audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
        
      // Cache selected item.
      case 12:
        // Caches without playing: AUTOPLAY is false and no PendingIntent is attached. Live streams
        // and non-downloadable items are skipped, as in the cache-play path.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() &&
              !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadFile(audioItem.uri);
            } else {
              Intent intent = new Intent(
                  "com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              intent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
        
      // Mark selected as not downloaded.
      case 18: {
        // Resets the row's cache progress to 0. If the row is the service's current track,
        // playback is stopped first. The list is redrawn only when something changed, which
        // without a bound cache service happens only in the current-track case.
        boolean refresh = false;
        if (audioService != null && playlist != null) {
          boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
          
          // If the selected track is the playing one, reset it first.
          if (isPlaylistSame && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
            refresh = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
              refresh = true;
            }
          }
          if (refresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
        
      case 17: {
        // If we are currently playing this playlist, stop the track.
        if (audioService != null &&
            playlist != null) {
          boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
          
          // As with pause, stop is sent only for the current track of this playlist in the
          // service.
          if (isPlaylistSame && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent audioServiceIntent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(audioServiceIntent);
          }
        }
        break;
      }
        
      // Share.
      case 4:
        // Shares a plain-text line built by getListeningToText. An empty text falls back to the
        // app name inside the same format. A missing playlist or item shows an error toast instead
        // of opening the chooser.
        if (shareContextEnabled) {
          Intent shareIntent = null;
          int toastId = -1;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String text = getListeningToText(audioItem);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              toastId = R.string.error_could_not_get_selected_item;
            }
          } else {
            toastId = R.string.error_no_playlist;
          }
          
          if (toastId != -1) {
            Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
          }
          
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }
    
    return true;
  }

  /**
   * Code 50 is the write-settings screen. The result code is ignored and canWriteSettings is
   * checked again, since the screen reports the choice only through the system setting. The base
   * class always sees the result as well.
   */
  @Override public void onActivityResult(int requestCode, int responseCode,
      Intent intent) {
    switch (requestCode) {
      case 50: {
        if (canWriteSettings()) {
          // Permission request granted.
          if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
            requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
          }
        } else {
          // Permission request denied.
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
        }
        break;
      }

      default:
        break;
    }
    
    super.onActivityResult(requestCode, responseCode, intent);
  }
  
  /**
   * Codes 1 to 3 map to ringtone, notification and alarm. An empty grantResults array, as when the
   * request is interrupted, counts as denied. The pending state is cleared for every code,
   * including ones passed to the base class.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
        
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
        
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
        
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }
  
  @Override protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * The share item is shown as an icon or removed, depending on showShareAction. The refresh item
   * is kept and remembered only when the playlist can be expanded. A refresh animation that was
   * requested before the menu existed starts here.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShareAction) {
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
    
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
      
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  /**
   * Returns true for actions handled here. Anything else, including the shuffle items, is also
   * passed to the base class.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      // This entry always answers with the no-current-track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
        
      // The scroll position is saved before expanding, so that refreshAdapter's restore puts the
      // list back where it was when the expanded playlist arrives.
      case R.id.refresh:
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
        
      case R.id.repeat_mode_all:
        // Without a playlist the repeat items count as unhandled and go to the base class.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
        
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
        
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
        
      // Prefers the service's now-playing text unless it is empty or equals the no_track string. A
      // remote current item adds its URI. Example: text "Station" plus remote URI u gives the
      // listening_to text for "Station", then a space, then u. With no service track, the local
      // current item is used. If all of these give nothing, the app name is shared.
      case R.id.share: {
        String text = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 &&
              !nowPlaying.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = getListeningToText(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0 ?
            getString(R.string.listening_to, AppUtils.getAppName(this, appId)) : text;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        handled = true;
        break;
      }
        
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
        // The mode changes silently, and the item is still reported as unhandled so the base class
        // sees it too.
        handled = false;
        break;
        
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
        handled = false;
        break;
        
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
        
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }
  
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * If the refresh item exists, its action view is expanded at once. Otherwise
   * startProgressWhenReady is set, and onCreateOptionsMenu starts the animation when it creates
   * the item. Example: expandPlaylist during onCreate sets the flag, and the later menu creation
   * starts the spinner.
   */
  private void startRefreshAnimation() {
    boolean startNow = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startNow = false;
    }
    // Remember to start the animation once the menu item exists.
    startProgressWhenReady = startNow;
  }
  
  /**
   * Collapses the action view and also drops any deferred start, so a later menu creation does not
   * restart the animation.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }
  
  /**
   * After the base class's delayed ad handling, the banner in the content layout is loaded again.
   */
  @Override public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this,
        (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * A swatch of -1 means none was found, and the controls background is left alone. The text
   * colour is always passed on, and -1 there makes applyThemeColors fall back to the toolbar
   * theme.
   */
  @Override protected void onToolbarSwatchReady(int swatch, int textColor) {
    if (swatch != -1) {
      swatchColor = swatch;
      
      LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
      if (ll != null) {
        ll.setBackgroundColor(swatchColor);
      }
    }
    
    applyThemeColors(textColor);
  }
  
  /**
   * Fills the managed dialogs each time they are shown. For track info, each optional field's
   * heading, divider line and text are shown or hidden together, depending on whether the value is
   * non-empty. For the progress dialog, the fetch that fills those fields is started here.
   */
  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo &&
            trackInfoView != null) {
          TextView tv = null;
          
          tv = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            String tempTitle;
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              tempTitle = trackInfoTitle;
            } else {
              // A missing or empty title is replaced with the track_has_no_title text instead of
              // hiding the row.
              tempTitle = getString(R.string.track_has_no_title);
            }
            tv.setText(tempTitle);
          }
          
          View header, line;
          
          header = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (header != null)     header.setVisibility(View.VISIBLE);
            if (line != null)       line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (header != null)     header.setVisibility(View.GONE);
            if (line != null)       line.setVisibility(View.GONE);
            if (tv != null)         tv.setVisibility(View.GONE);
          }
          
          header = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (header != null)     header.setVisibility(View.VISIBLE);
            if (line != null)       line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (header != null)     header.setVisibility(View.GONE);
            if (line != null)       line.setVisibility(View.GONE);
            if (tv != null)         tv.setVisibility(View.GONE);
          }
          
          header = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (header != null)     header.setVisibility(View.VISIBLE);
            if (line != null)       line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (header != null)     header.setVisibility(View.GONE);
            if (line != null)       line.setVisibility(View.GONE);
            if (tv != null)         tv.setVisibility(View.GONE);
          }
          
          header = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (header != null)     header.setVisibility(View.VISIBLE);
            if (line != null)       line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (header != null)     header.setVisibility(View.GONE);
            if (line != null)       line.setVisibility(View.GONE);
            if (tv != null)         tv.setVisibility(View.GONE);
          }
          
          header = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (header != null)     header.setVisibility(View.VISIBLE);
            if (line != null)       line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so that it runs after the new description text is laid out.
                // An immediate scrollTo would clamp against the old content height.
                scrollView.post(new Runnable() {
                  @Override public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (header != null)     header.setVisibility(View.GONE);
            if (line != null)       line.setVisibility(View.GONE);
            if (tv != null)         tv.setVisibility(View.GONE);
          }
        }
        break;
        
      case DIALOG_GETTING_TRACK_INFO:
        // Copied to a final local so the listeners and the posted runnables keep this item even if
        // the field is cleared while the task runs.
        final AudioItem gettingTrackInfoItem2 = gettingTrackInfoItem;
        if (gettingTrackInfoItem2 != null) {
          if (gettingTrackInfoItem2.type.isLiveStream()) {
            // A live stream that failed last time (its URI equals lastBadStatusUrl) is not queried
            // again; it gets empty statistics at once.
            if (isNotLastBadStatusUrl(gettingTrackInfoItem2.uri)) {
              gettingTrackInfoItem = gettingTrackInfoItem2;
              
              MetadataTask.DownloadListener listener = new Radio165091TrackInfoListener(this, gettingTrackInfoItem2);

              MetadataTask task = new MetadataTask(listener);
              trackInfoTask = task;
              task.execute(new String[] { gettingTrackInfoItem2.uri });
              
              // By returning from here, we'll avoid the dialog disappearing.
              return;
            }
            
            // This stream gave no statistics last time, so don't ask again.
            showTrackInfo(gettingTrackInfoItem2, ShoutcastInfo.empty());
            return;
          }
          
          gettingTrackInfoItem = gettingTrackInfoItem2;
          
          // Listener for when the track info task has been finished.
          TrackInfoCallback trackInfoListener = new Radio165091TrackInfoCallback(this, gettingTrackInfoItem2);
          
          // Bundled assets are opened through the asset manager, and their metadata is read from
          // the file descriptor.
          if (gettingTrackInfoItem2.isAsset()) {
            // This is an asset, so retrieve the metadata from the asset file.
            AssetInfoTask task = new AssetInfoTask(trackInfoListener);
            trackInfoTask = task;
            
            try {
              String url = gettingTrackInfoItem2.uri;
              // The asset path is the playlist folder plus the URI. Example: folder
              // "Radio165091/radio_playlist_7" and URI "a.mp3" give
              // "Radio165091/radio_playlist_7/a.mp3". A null or empty folder leaves the URI
              // unchanged.
              String folder = playlist != null ? playlist.folder : "Radio165091/radio_playlist_7";
              if (folder != null && !"".equals(folder)) {
                url = folder + "/" + url;
              }

              task.execute(new AssetFileDescriptor[] {
                  getAssets().openFd(url)
              });
              
              // By returning from here, we'll avoid the dialog disappearing.
              return;
            } catch (IOException e) {
              // If the asset cannot be opened, the task state is cleared and a runnable is posted
              // to show the track info, so the progress dialog still gives way to a result.
              e.printStackTrace();
              
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Radio165091ShowTrackInfoRunnable(this, gettingTrackInfoItem2));
              }
              return;
            }
          }
          
          // This is not an asset file, so use it as a URL.
          HtmlInfoTask task = new HtmlInfoTask(trackInfoListener);
          trackInfoTask = task;
          task.execute(new String[] { gettingTrackInfoItem2.uri });
          
          // By returning from here, we'll avoid the dialog disappearing.
          return;
        }
        
        // There is no track to get info for, so tell the user.
        if (handler != null) {
          // With no item to query, an error runnable is posted instead of leaving the progress
          // dialog open indefinitely.
          handler.post(new Radio165091TrackInfoErrorRunnable(this));
        }
        break;

      default:
        break;
    }
  }
  
  /**
   * False for a null URL and for the URL remembered as having failed. Example: with
   * lastBadStatusUrl "u", "u" gives false and "v" gives true.
   */
  boolean isNotLastBadStatusUrl(String url) {
    return url != null && !url.equals(lastBadStatusUrl);
  }

  /**
   * The track info layout is inflated once per dialog creation and kept in trackInfoView, where
   * onPrepareDialog and onSaveInstanceState reach its fields. Both OK and cancel clear
   * showingTrackInfo so that state is not restored after a recreate.
   */
  @Override protected Dialog onCreateDialog(final int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView =
            LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
           .setTitle(R.string.track_info_dialog_title)
           .setView(trackInfoView)
           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
               showingTrackInfo = false;
             }
           })
           .setOnCancelListener(new DialogInterface.OnCancelListener() {
             @Override
             public void onCancel(DialogInterface arg0) {
               showingTrackInfo = false;
             }
           })
           .create();
        break;
        
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog getTrackInfoDialog = new ProgressDialog(this);
        dialog = getTrackInfoDialog;
        
        getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
        getTrackInfoDialog.setIndeterminate(true);
        getTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog cancels the running task and removes the dialog. The
            // next request then creates a fresh dialog and task.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
        
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }
  
  @Override public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is going through a configuration change. onPause clears the flag
    // again after saving list state.
    pausedForRetain = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override public void onPause() {
    super.onPause();
    // List state is saved on every pause, so the scroll position and current track survive both
    // recreation and process death.
    saveListState();
    pausedForRetain = false;
  }

  @Override public void onResume() {
    super.onResume();
  }
  
  /**
   * Runs only for expandable playlists and reacts to the manager's last recorded status. EXPANDED
   * triggers a fresh expansion. SAVED reloads with a one-day limit, 86,400,000 ms. Any other
   * status leaves the playlist as it is.
   */
  @Override protected void onRestart() {
    super.onRestart();
    
    if (playlistExpandable) {
      AdManager.reset();
      PlaylistStatus playlistStatus = Radio165091_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        long maxAge = 86400000L; // One day
        
        loadPlaylist(maxAge);
      }
    }
  }
  
  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  /**
   * The track info fields and flags are written under fixed keys for onCreate to read back. The
   * dialog's scroll offset is captured only while the dialog is showing; when it is absent,
   * onCreate falls back to 0.
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Save the state of the track info views.
    if (gettingTrackInfoItem != null) {
      outState.putParcelable(SAVED_GETTING_TRACK_INFO, gettingTrackInfoItem);
    }
    // lastBadStatusUrl is saved so a stream that gave no statistics is still skipped after a recreate.
    outState.putString(SAVED_LAST_BAD_7_HTML, lastBadStatusUrl);
    outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, startProgressWhenReady);
    outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(SAVED_STATUS_TEXT, statusText);
  }
  
  @Override public void onStart() {
    super.onStart();
    
    // The player type is refreshed from preferences on every start, so a change made elsewhere
    // applies when the activity returns.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds with BIND_AUTO_CREATE and a START action. The actual service reference arrives later
    // in playbackConnection.onServiceConnected.
    if (!serviceBound && !bindPending) {
      bindPending = true;
      Intent service = new Intent("com.mivorio.dev531981.app579990.audio.action.START",
          null, this, AudioService.class);
      service.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
      bindService(service, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only if its field is null. onStop unregisters and nulls all
    // three, so every start/stop pair registers each receiver exactly once.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev531981.app579990.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev531981.app579990.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev531981.app579990.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    
    // Initialize the display of this activity.
    updatePlaybackUi();
  }
  
  // Hands a newly loaded or expanded playlist to the audio service, keeping
  // the service's current track if the playlists match.
  private void updateServicePlaylist(Playlist newPlaylist) {
    // Gives a new playlist to the service without losing the service's position. If the service's
    // playlist differs from the local one and is also not the same playlist as the new one, the
    // service is left alone. Otherwise the current track is mapped into the new playlist, the
    // playback state is copied over, and the new playlist is installed.
    if (audioService != null && newPlaylist != null) {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        Playlist.ensureInitialized();
        
        if (!audioServicePlaylist.isEqualTo(playlist)) {
          if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          
          // The service playlist's index is trusted only if its item matches the item the service
          // is actually playing. Otherwise that item is found in the new playlist, first by
          // identity and then by URI.
          int index = audioServicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(
              audioServicePlaylist.getItem(index),
              audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                // Fall back to finding the track by its URI.
                index = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          
          // An index not found, or out of range in the new playlist, leaves the new playlist's own
          // current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }
  
  /**
   * Handles the manager's replies. LOADED and EXPANDED install the manager's playlist and refresh
   * the list, and LOADED also saves it again. NOT_LOADED falls back to expanding. ERROR stops the
   * refresh animation when expanding failed.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      if ("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Remember if the current playlist and the actively playing playlist
        // are the same.
        boolean continuePlaying = true;
        // Evaluated before the local playlist is replaced, so it compares the service's playlist
        // with the old local one. A null service gives false. A service with no playlist keeps it
        // true.
        if (audioService == null ||
            (audioService.getPlaylist() != null &&
            !audioService.getPlaylist().isSamePlaylist(playlist))) {
          continuePlaying = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Read before the replacement, so the new playlist inherits the old one's play mode, while
        // repeat is reset to OFF.
        Playlist.PlayMode shuffleMode = getPlaylistMode();
        
        Playlist managerPlaylist = Radio165091_PlaylistManager.getCurrentPlaylist();
        if (managerPlaylist != null) {
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playMode = shuffleMode;
          updateServicePlaylist(playlist);
          
          refreshAdapter();
          savePlaylist();
          
          if (continuePlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          
          updatePlaybackUi();
          
          // Blink the time if this playlist is paused.
          if (audioService != null &&
              isPlayingThisPlaylist() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (uiTimer != null) {
              // A paused playlist that reloads blinks its time, as it would after a Paused
              // broadcast.
              uiTimer.start();
            }
          }
        }
        
      } else if ("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist, so tell the PlaylistManager to expand the playlist.
        expandPlaylist();
        
      } else if ("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Remember if the current playlist and the actively playing playlist
        // are the same.
        boolean continuePlaying = true;
        if (audioService == null ||
            (audioService.getPlaylist() != null &&
            !audioService.getPlaylist().isSamePlaylist(playlist))) {
          continuePlaying = false;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlayMode shuffleMode = getPlaylistMode();
        
        Playlist managerPlaylist = Radio165091_PlaylistManager.getCurrentPlaylist();
        if (managerPlaylist != null) {
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playMode = shuffleMode;
          updateServicePlaylist(playlist);
          
          refreshAdapter();

          if (continuePlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The animation stops even when the manager had no playlist to hand back.
        stopRefreshAnimation();
        
      } else if ("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The status extra must be a PlaylistStatus constant name; valueOf throws
          // IllegalArgumentException for anything else.
          PlaylistStatus ps = PlaylistStatus.valueOf(status);
          switch (ps) {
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
  
  /**
   * Registered for the set-ringtone service's success and error broadcasts. Neither branch changes
   * the UI.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      if ("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev531981.app579990.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  
  /**
   * Receives the bound AudioService from the binder's reference. It then aligns playlists: the
   * service's non-empty playlist is adopted if it is ours, and our playlist is handed over if the
   * service's is empty. Finally it runs the one-shot autoplay.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      // The UI is refreshed before the playlist comparison, so it shows the service's state as
      // found on connection.
      updatePlaybackUi();
      if (audioService != null &&
          isPlayingThisPlaylist() &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (uiTimer != null) {
          uiTimer.start();
        }
      }
      
      if (playlist != null &&
          audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // The service already has a playlist; adopt it if it is ours.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Adopting the service's object means the activity and the service share one current
            // index and playback state, with no copying.
            playlist = servicePlaylist;
            
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // The audio service playlist is empty, so give it ours.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
        // Same rule as refreshAdapter: start only when stopped, or when paused on another
        // playlist. Pausing this same playlist is respected.
        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame);
        if (autoPlayTrack >= 0) {
          // A specific track was requested by the starting intent.
          if (canAutoPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayOnStart = false;
          // A requested track takes precedence. Returning here also clears autoPlayOnStart, so
          // track 0 is not played afterwards.
          return;
        }
        if (autoPlayOnStart) {
          if (canAutoPlay) {
            playTrack(0);
          }
          autoPlayOnStart = false;
        }
      }
    }
    
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the bound flag is cleared. audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  
  /**
   * Every broadcast is ignored unless the service holds this playlist, so another activity's
   * playback does not alter these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      // If our playlist isn't currently playing, ignore any broadcasts
      // about audio service status.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      
      if ("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.STATE");
        
        // The state extra must be a PlaybackState name; valueOf is applied to it directly.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            // Preparing shows the new title, switches to the pause button, stops any blinking, and
            // zeroes the position before playback begins.
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (uiTimer != null && timeCurrentView != null) {
              uiTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
            
          case Playing:
            // updatePlaybackUi starts the once-per-second progress polling for the new playback.
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            
            // Stop blinking the time.
            if (uiTimer != null && timeCurrentView != null) {
              uiTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
            
          case Paused:
            updatePlayPauseButtons(false);
            
            // Blink the time while paused.
            if (uiTimer != null) {
              uiTimer.start();
            }
            break;
            
          case Stopped:
            // Stopped is the only place the seek bar is looked up. It is reset along with the
            // time, and the blink is stopped with the time left visible.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            
            // Stop blinking the time and keep it visible.
            if (uiTimer != null && timeCurrentView != null) {
              uiTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            
            // After a stop, the title is cleared unless it already shows the no_track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          default:
            break;
        }
        
        // Rows show per-track play state, so the list is redrawn after every state change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        
      } else if ("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing SEEK_POSITION extra is taken as 0.
          int position = intent.getIntExtra("com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
        
      } else if ("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String item = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows the no_track string.
        if (item == null || item.length() == 0) {
          item = getString(R.string.no_track);
        } else {
          // While stopped, keep a cleared status text blank unless it shows
          // the "no track" text.
          if (audioService != null &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            item = "";
          }
        }
        setTrackTitle(item);
        
      } else if ("com.mivorio.dev531981.app579990.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev531981.app579990.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          // Service errors replace the title text; a missing message leaves the title unchanged.
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
    }
  }
  
  /**
   * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis.
   * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev531981.app579990.Radio165091.PlaylistManager.action.LOAD", null,
        this, Radio165091_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165091_playlist.json");
    intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  @Override public void onStop() {
    super.onStop();
    
    // Saves an expandable playlist unless the manager is already saving or expanding, so a second
    // write does not overlap one in progress.
    if (playlistExpandable &&
        !Radio165091_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    
    // Cancelling makes the task's loop stop at its next isCancelled check. onPostExecute then
    // skips the list refresh.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    
    // The unbind happens only while bound. Clearing bindPending lets the next onStart bind again.
    if (serviceBound) {
      unbindService(playbackConnection);
      serviceBound = false;
      bindPending = false;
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
    
    // These views are dropped so the next start looks them up again in the current layout.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }
  
  /**
   * When the cache service connects, it is given its cache file and a loader is started for this
   * activity's cache file. On disconnect, the bound flag and the holder are cleared.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder iBinder) {
      audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCacheFile("audio_cache.dat");
      audioCacheService.startLoaderIfAvailable("Radio165091_cache.dat");
    }
    
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      cacheServiceHolder = null;
    }
  };
  
  /**
   * Cancels any running metadata task and drops the references before the base class tears down,
   * so a late task result finds no item to act on.
   */
  @Override public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    
    audioService = null;
    
    super.onDestroy();
  }
  
  @Override protected void onUserLeaveHint() {
  }
  
  private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";
  
  /**
   * Bundle keys written by onSaveInstanceState and read by onCreate. Each key must match between
   * the two, or the restored value falls back to its default.
   */
  private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String SAVED_STATUS_TEXT = "StatusText";
  private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  
  /**
   * Intent extra names read in onCreate. A launcher must use the same names for autoplay and the
   * notification flag to take effect.
   */
  private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
  private static final String FROM_NOTIFICATION = "fromNotification";
  /**
   * Ids for the managed dialogs, shared by showDialog, onCreateDialog, onPrepareDialog and
   * removeDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  
  // Track info views, etc.
  AudioItem gettingTrackInfoItem;
  /**
   * The metadata task in flight, if any. Cancelling the progress dialog and onDestroy both cancel
   * it, and showTrackInfo clears it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Volatile, so a write from any thread is visible to the main-thread check in
   * isNotLastBadStatusUrl.
   */
  volatile String lastBadStatusUrl;
  /**
   * True while the track info dialog is up. It is saved in the bundle and makes onCreate request a
   * fresh playlist.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * The vertical scroll of the track info text. It is saved on rotation and reapplied after layout
   * in onPrepareDialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  
  /**
   * Clears the task state on the calling thread, then posts the UI work. On the main thread it
   * removes the progress dialog, builds the title and statistics text, and shows the track info
   * dialog. Artist, album and year are set empty, so onPrepareDialog hides those rows.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo stats) {
    // Clear the finished metadata task and the item it was for.
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Dismiss the "Getting track info..." dialog.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          
          // The empty-statistics value is compared by identity with ShoutcastInfo.empty(), so only
          // that exact object counts as having no statistics.
          if (stats != null && stats != ShoutcastInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            
            String title = "";
            if (stats.getSongTitle().length() > 0) {
              // With a song title, the title block is the item title, a blank line, then the song.
              // Example: "Jazz" and "Tune" give "Jazz", newline, newline, "Tune".
              title += item.title + lineSep + lineSep + stats.getSongTitle();
            } else {
              title += item.title;
            }
            Radio165091.this.trackInfoTitle = title;
            
            String shoutcastText = "";
            // Five lines joined with the platform line separator: online or offline, current and
            // unique listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastText += getString(stats.online == 0 ?
                R.string.metadata_status_offline :
                  R.string.metadata_status_online) +
                lineSep +
                getString(R.string.metadata_current_listeners,
                  stats.currentListeners, stats.uniqueListeners) +
                      lineSep +
                      getString(R.string.metadata_peak_listeners,
                          stats.peakListeners) + lineSep +
                          getString(R.string.metadata_max_listeners,
                              stats.maxListeners) + lineSep +
                              getString(R.string.metadata_bitrate,
                                  stats.bitrate);

            Radio165091.this.trackInfoShoutcast = shoutcastText;
          } else {
            Radio165091.this.trackInfoTitle = item.title;
            Radio165091.this.trackInfoShoutcast = "";
          }
          Radio165091.this.trackInfoArtist = "";
          Radio165091.this.trackInfoAlbum = "";
          Radio165091.this.trackInfoYear = "";
          Radio165091.this.trackInfoDescription = item.description;
          Radio165091.this.trackInfoScrollY = 0;
          
          // Now show the track info dialog.
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNotLastBadStatusUrl(item.uri);
        }
      });
    }
  }
  
  /**
   * Whether the playlist comes from the manager instead of fixed resources. It decides loading in
   * onCreate and onRestart and saving in onStop, and it is kept in the bundle.
   */
  private boolean playlistExpandable;
  
  // Refresh menu item.
  private MenuItem refreshMenuItem;
  /**
   * True when a refresh animation was requested before the menu item existed. onCreateOptionsMenu
   * then starts it.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item. It is true exactly when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  
  // Playlist view.
  protected RecyclerView recyclerView;
  
  private ActivityTask cacheServiceHolder;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private TextView trackTitleView;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private LocalBroadcastManager broadcastManager;
  private CacheSyncTask cacheSyncTask;
  /**
   * Starts as STREAM and is replaced from preferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * The last text put in the title view. It is saved across recreation and compared with no_track
   * to decide whether a stopped title stays blank.
   */
  private String statusText;

  /**
   * May be replaced by the manager's playlist or by the service's own object. Code holding an
   * earlier reference can therefore see a different instance from this field.
   */
  private Playlist playlist;
  
  /**
   * Reconciles each playlist row's cache entry with Wi-Fi availability, file presence and the
   * service's current track, off the main thread. The activity field must be set before execute.
   * doInBackground returns whether anything changed, and onPostExecute redraws the list unless the
   * task was cancelled.
   */
  final class CacheSyncTask extends AsyncTask<Void, int[], Boolean> {
     Radio165091 activity;
     
     @Override protected void onCancelled() {}
     
     @Override protected Boolean doInBackground(Void... voids) {
       boolean updateRecyclerView = false;
       Playlist playlist = activity.playlist;
       if (playlist != null && activity.audioCacheService != null) {
         // Wi-Fi decides locking. Any connection allows queued downloads to start.
         boolean wifiAvailable = NetworkState.isWifiConnected();
         boolean autoCacheEnabled = NetworkState.isConnected();
         
         int size = 0;
         
         if (activity.audioService != null) {
           boolean isPlaylistSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
           
           // When the service plays another playlist, the empty item stands in, so no row is
           // treated as the current track.
           AudioItem psItem = isPlaylistSame ?
               activity.audioService.getCurrentItem() :
                 AudioItem.empty();
           
           size = activity.playlist.size();
           for (int i=0; i<size; ++i) {
             if (isCancelled()) {
               break;
             }
             
             AudioItem item = activity.playlist.getItem(i);
             if (item != null) {
               String uri = item.uri;
               
               boolean thisIsPlaylistItem = item.isSameAs(psItem);
               
               if (activity.audioCacheService.isDownloaded(uri)) {
                 CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                 // A locked download stays locked only with Wi-Fi present and its cached file on
                 // disk. Otherwise it is unlocked.
                 if (cacheItem.locked) {
                   // Unlock the item unless WiFi is available and its cached
                   // copy exists.
                   if (!wifiAvailable ||
                       activity.audioCacheService == null ||
                       cacheItem.fileName == null ||
                       cacheItem.fileName.length() == 0 ||
                       !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                     activity.audioCacheService.setLocked(uri, false);
                     updateRecyclerView = true;
                   }
                   
                 } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                   // Lock the item if WiFi is available and its cached copy
                   // exists; otherwise reset its status.
                   boolean lock = wifiAvailable &&
                       activity.audioCacheService != null &&
                       cacheItem.fileName != null &&
                       cacheItem.fileName.length() > 0 &&
                       new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                   if (lock) {
                     activity.audioCacheService.setLocked(uri, true);
                   } else {
                     activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE); 
                   }
                   updateRecyclerView = true;
                 }
                 
                 CacheItem.CacheState status = cacheItem.state;
                 // Queued entries start downloading only while connected, and only for
                 // downloadable non-live items.
                 if (autoCacheEnabled && status == CacheItem.CacheState.QUEUED) {
                   if (item.isDownloadable() && !item.type.isLiveStream()) {
                     activity.audioCacheService.downloadFile(item.uri);
                   }
                   
                 } else if (status == CacheItem.CacheState.PLAYING ||
                     status == CacheItem.CacheState.STREAMING) {
                   // A row still marked playing or streaming that is not the service's current
                   // track is set to STOPPED.
                   if (!isPlaylistSame || !thisIsPlaylistItem) {
                     activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                     updateRecyclerView = true;
                   }
                 }
               }
               
               // The service's current row mirrors its live state: STREAMING or PLAYING while
               // playing, depending on isStreaming, and PAUSED while paused.
               if (isPlaylistSame && thisIsPlaylistItem) {
                 if (activity.audioService.isPlaying()) {
                   if (activity.audioService.isStreaming()) {
                     activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                   } else {
                     activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                   }
                   updateRecyclerView = true;
                 } else if (activity.audioService.isPaused()) {
                   activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                   updateRecyclerView = true;
                 }
               }
             }
           }
         } else {
           // Without the audio service, only update the locked status of
           // downloaded entries.
           size = activity.playlist.size();
           // Without a service there is no current track, so only locking and reset of finished
           // downloads are applied.
           for (int i=0; i<size; ++i) {
             if (isCancelled()) {
               break;
             }
             
             AudioItem item = activity.playlist.getItem(i);
             if (item != null) {
               String uri = item.uri;
               if (activity.audioCacheService.isDownloaded(uri)) {
                 CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                 if (cacheItem.locked) {
                   boolean lock = wifiAvailable &&
                       activity.audioCacheService != null &&
                       cacheItem.fileName != null &&
                       cacheItem.fileName.length() > 0 &&
                       new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                   if (!lock) {
                     activity.audioCacheService.setLocked(uri, false);
                     updateRecyclerView = true;
                   }
                   
                 } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                   // Here a finished download without Wi-Fi or without its file is reset to NONE;
                   // otherwise it is locked.
                   boolean delete = !wifiAvailable ||
                       activity.audioCacheService == null ||
                       cacheItem.fileName == null ||
                       cacheItem.fileName.length() == 0 ||
                       !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                   if (delete) {
                     activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE); 
                   } else {
                     activity.audioCacheService.setLocked(uri, true);
                   }
                   updateRecyclerView = true;
                 }
               }
             }
           }
         }
       } else if (activity.playlist != null) {
         if (activity.audioCacheService != null) {
         }
       }
       
       return updateRecyclerView;
     }

     @Override protected void onPostExecute(Boolean updateRecyclerView) {
       // A cancelled task leaves the list untouched, since the activity may already be stopping.
       if (isCancelled()) {
         return;
       }
       
       if (updateRecyclerView) {
         if (activity.recyclerView != null) {
           if (activity.recyclerView.getAdapter() != null) {
             activity.recyclerView.getAdapter().notifyDataSetChanged();
           }
         }
       }
     }
   }
  
  /**
   * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneMode) {
    int resId;
    switch (ringtoneMode) {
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
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneMode)));
    }
    return getString(resId);
  }
  
  /**
   * Checks, in order: external storage mounted, a playlist present, a valid index, not a live
   * stream, and phone capability when a ringtone is asked for. Each failure shows its own toast.
   * On success, SetRingtoneService receives the item, the playlist folder and the type, and does
   * the save and assignment.
   */
  private void setAsRingtone(int index, int ringtoneMode) {
    // Without external storage the sound can't be saved, so toast the error
    // and return.
    if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(ringtoneMode)), Toast.LENGTH_LONG).show();
      return;
    }
    
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    
    AudioItem audioItem = null;
    boolean foundTrack = playlist.isValidIndex(index);
    if (foundTrack) {
      audioItem = playlist.getItem(index);
    }

    if (audioItem != null) {
      if (audioItem.type.isLiveStream()) {
        // A live stream can't be used as a sound.
        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
            getRingtoneTypeName(ringtoneMode)), Toast.LENGTH_LONG).show();
        return;
      }
    
      if (!isPhoneCapable() &&
          ringtoneMode == RingtoneManager.TYPE_RINGTONE) {
        // A device without phone capability can't use a ringtone.
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
            Toast.LENGTH_LONG).show();
        return;
      }
      
      Intent intent;
      Context context = this;
      String audioFolder = playlist.folder;
      
      // Let the service save the audio item and set it as the sound.
      intent = new Intent(context,
          SetRingtoneService.class);
      intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_ITEM", audioItem);
      intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_FOLDER", audioFolder);
      intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_TYPE", ringtoneMode);
      startService(intent);
    } else {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * True whenever the service holds a playlist for which isSamePlaylist matches ours, whatever the
   * playback state. Paused and stopped therefore count too.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }
  
  /**
   * Before API 23 the permission is granted at install, so this is always true there. From 23 on,
   * the system setting decides.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as capable. Only an explicit PHONE_TYPE_NONE rules the
   * ringtone option out.
   */
  private boolean isPhoneCapable() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  /**
   * Only MEDIA_MOUNTED passes; a read-only mount does not.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
