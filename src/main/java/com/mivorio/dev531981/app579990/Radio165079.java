/*
 * Plays a playlist of radio streams and tracks through a bound AudioService and shows it in a
 * RecyclerView with play, pause, stop, previous, next, shuffle and repeat controls. The playlist
 * is either built from string-array resources in onCreate or, when expandable, loaded and expanded
 * by Radio165079_PlaylistManager, whose local broadcasts deliver the result to
 * PlaylistManagerReceiver. onStart binds the service and registers three local receivers, and
 * onStop saves, unbinds and unregisters them. onServiceConnected reconciles the activity's
 * playlist with the service's before it runs any autoplay. AudioServiceReceiver and
 * updatePlaybackUi keep the title, time and buttons in step with playback, but only while the
 * service holds this activity's playlist. Context menu actions assign tracks as system sounds
 * after permission checks, share them, download or delete cached files, and show track info
 * through dialogs 2 and 3, which background lookup tasks feed.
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

public class Radio165079 extends MivorioActivity  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
 private static boolean firstRun=true;
 /**
  * The checker is static, so all instances of this activity share one; isParentReachable passes it
  * the activity and the key "material".
  */
 private static MivorioActivity.ParentChecker parentChecker=new MivorioActivity.ParentChecker();

 
 
 /**
  * -1 marks the value as unset; onCreate fills it from AppUtils.getAppIndex, and both share paths
  * pass it to AppUtils.getAppName when there is no track text to share.
  */
 int appColor=-1;

 
 /**
  * pendingType and pendingTrack hold a sound assignment that is waiting on a permission, and -1
  * means nothing is pending. pendingType is 1, 2 or 3, which setItemAsSound maps to ringtone,
  * notification and alarm; pendingTrack is a playlist position. The permission dialogs,
  * onActivityResult and onRequestPermissionsResult reset both to -1.
  */
 private int pendingType=-1;
 private int pendingTrack=-1;

 private PlayerType playerType=PlayerType.STREAM;


 /**
  * showToast reuses this single Toast, so quick repeated mode changes replace the text on screen
  * instead of queueing one toast per change.
  */
 private Toast toast=null;
 /**
  * These are fallback colours until applyToolbarColor replaces them; primaryColor keeps its value
  * when the toolbar theme cannot be resolved.
  */
 private int primaryColor=-536870913;
 private int secondaryColor=-536870913;

 /**
  * audioServiceBound is set only when the connection arrives. audioServiceBinding is raised before
  * bindService, so onStart does not bind a second time while a connection is still pending. onStop
  * clears both after it unbinds.
  */
 private boolean audioServiceBound=false;
 private boolean audioServiceBinding=false;
 /**
  * Receives the bound AudioService, reconciles it with this activity's playlist and then runs any
  * pending autoplay.
  */
 private ServiceConnection audioServiceConnection=new ServiceConnection()
 {
  @Override
  public void onServiceConnected(ComponentName name, IBinder binder)
  {
   // The binder is a ServiceBinder with a weak service reference; it can yield null, so later
   // steps check audioService before use.
   audioService=(AudioService)((ServiceBinder)binder).serviceRef.get();
   audioServiceBound=true;
   // The controls are refreshed as soon as the service is known, before the playlists are
   // reconciled below.
   updatePlaybackUi();

   // A service paused on this playlist leaves the blink timer stopped, which is the same state the
   // Paused broadcast sets in AudioServiceReceiver.
   if (audioService != null && isCurrentPlaylist() &&
    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
   {
    if (progressTimer != null)
    {
     progressTimer.stop();
    }
   }

   // If the service already holds a non-empty playlist that isSamePlaylist with ours, the activity
   // adopts the service's instance so that both share one current index and one state, and the
   // adapter is pointed at that instance. If the service holds no playlist or an empty one, it is
   // given ours. A non-empty service playlist that is a different playlist is left in place.
   if (playlist != null && audioService != null)
   {
    Playlist servicePlaylist=audioService.getPlaylist();
    if (servicePlaylist != null && servicePlaylist.size() != 0)
    {
     if (playlist.isSamePlaylist(servicePlaylist))
     {
      playlist=servicePlaylist;
      audioService.playerType=3;
      audioService.setAutoPlay(false);

      PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
       adapter.setPlaylist(servicePlaylist);
      }
     }
    }
    else
    {
     audioService.setPlaylist(playlist);
     audioService.playerType=3;
     audioService.setAutoPlay(false);
    }

    // A track index from the launch intent wins over autoplay-on-start; both flags are cleared so
    // a later reconnect does not replay. As in refreshList, a track starts only when the service
    // is stopped, or paused on another playlist.
    boolean samePlaylist=playlist.isSamePlaylist(audioService.getPlaylist());
    boolean canAutoPlay=audioService.isStopped() || audioService.isPaused() && !samePlaylist;
    if (autoPlayTrack >= 0)
    {
     if (canAutoPlay)
     {
      playTrack(autoPlayTrack);
     }
     autoPlayTrack=-1;
     autoPlayOnStart=false;
     return;
    }

    if (autoPlayOnStart)
    {
     if (canAutoPlay)
     {
      playTrack(0);
     }
     autoPlayOnStart=false;
    }
   }
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
   // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it to
   // null.
   audioServiceBound=false;
  }
 };
 private AudioServiceReceiver audioServiceReceiver;
 private boolean audioCacheBound=false;

 /**
  * On connect, the cache service is given the cache file name and asked to start its loader with
  * this activity's own cache file name. On disconnect, the bound flag and activityTask are
  * cleared.
  */
 private ServiceConnection audioCacheServiceConnection=new ServiceConnection()
 {
  @Override
  public void onServiceConnected(ComponentName name, IBinder binder)
  {
   audioCacheService=(AudioCacheService)((ServiceBinder)binder).serviceRef.get();
   audioCacheBound=true;
   audioCacheService.setCacheFile("audio_cache.dat");
   audioCacheService.startLoaderIfAvailable("Radio165079_cache.dat");
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
   audioCacheBound=false;
   activityTask=null;
  }
 };
 private SetRingtoneReceiver setRingtoneReceiver;

 
 private PlaylistManagerReceiver playlistManagerReceiver;

 private LocalBroadcastManager broadcastManager;

 private boolean ringtoneAllowed=false;
 private boolean notificationSoundAllowed=false;
 private boolean alarmSoundAllowed=false;

 private boolean shareAllowed=false;

 /**
  * Read only in onCreateOptionsMenu: when true, the share item becomes an always-visible action
  * with an icon; otherwise it is removed from the menu.
  */
 private boolean shareVisible=false;

 /**
  * Cancelled and dropped in onStop.
  */
 private CacheSyncTask cacheSyncTask;
 /**
  * The inflated track-info dialog layout, kept so that onPrepareDialog and onSaveInstanceState can
  * reach its views.
  */
 private View trackInfoView;
 /**
  * Vertical scroll of the track-info dialog. onSaveInstanceState captures it while the dialog is
  * showing, and onPrepareDialog reapplies it once the description text is set.
  */
 int trackInfoScrollY;

 /**
  * Texts shown in dialog 2. showTrackInfo or the lookup callback in onPrepareDialog fills them,
  * and they round-trip through the saved instance state so the dialog can be rebuilt after the
  * activity is recreated.
  */
 String trackInfoTitle;
 String trackInfoAlbum;
 String trackInfoArtist;
 String trackInfoYear;
 String trackInfoShoutcast;
 String trackInfoDescription;
 /**
  * The item whose info is being looked up; it is non-null while dialog 3 is working. onCreate
  * treats a saved non-null value as a lookup that was still in progress.
  */
 AudioItem trackInfoItem;

 /**
  * The running lookup task. It is cancelled when dialog 3 is cancelled or the activity is
  * destroyed, and cleared when a result arrives.
  */
 TrackInfoTask trackInfoTask;

 /**
  * A stream URL for which metadata lookups are skipped. isNotLastBadStatusUrl compares against it,
  * and it is saved in the instance state. volatile makes a write from another thread visible to
  * the UI thread.
  */
 volatile String lastBadStatusUrl;

 /**
  * True when Radio165079_PlaylistManager loads and expands the playlist instead of onCreate
  * building it. onRestart and onStop only talk to the manager when this is set.
  */
 private boolean playlistExpandable;

 /**
  * Set in onCreate only for a fresh launch that did not come from a notification. refreshList or
  * onServiceConnected consumes it once and clears it.
  */
 private boolean autoPlayOnStart;


 private boolean retainingInstance;

 protected RecyclerView recyclerView;

 protected LinearLayoutManager layoutManager;

 /**
  * Non-null only while the options menu contains the refresh item; showRefreshButton and
  * hideRefreshButton expand or collapse its action view.
  */
 private MenuItem refreshMenuItem;

 /**
  * Records a showRefreshButton request made before the menu existed, so that onCreateOptionsMenu
  * can replay it. It is saved in the instance state.
  */
 private boolean startProgressWhenReady;

 /**
  * Whether the refresh item stays in the options menu; it is raised when the playlist is
  * expandable.
  */
 private boolean refreshPending;

 /**
  * True while dialog 2 should be on screen. Both dismiss paths of the dialog clear it, and
  * onPrepareDialog fills the dialog only while it is set.
  */
 boolean showingTrackInfo;

 /**
  * The list this screen shows. It can be replaced by the service's instance or by the manager's
  * loaded playlist, and it is the playlist handed to the service when playback starts.
  */
 private Playlist playlist;

 private ActivityTask activityTask;


 private SeekBar seekBar;
 private TextView currentTimeView;

 private TextView trackTitleView;
 private ImageButton playButton;
 private ImageButton pauseButton;
 private ImageButton stopButton;

 /**
  * The last text passed to setTrackTitle. It is kept even when the title view is missing, so that
  * it can be saved and restored.
  */
 private String statusText;

 private AudioService audioService;
 private AudioCacheService audioCacheService;

 
 /**
  * Swatch background colour from onToolbarSwatchReady, used as the background of the music-control
  * bar.
  */
 private int toolbarColor;


// animation

 private boolean blinkOn=false;

 /**
  * Bound to the looper of the thread that constructs the activity, which is the main thread.
  * Runnables posted here therefore run on the UI thread after the current callback returns.
  */
 private final Handler handler=new Handler();

 private int displayRotation=-1;

 /**
  * Track index from the launch intent extra "AutoPlayTrack", where -1 means none. refreshList or
  * onServiceConnected plays it once and then resets it to -1.
  */
 private int autoPlayTrack=-1;

 /**
  * Colours the music-control bar with the toolbar swatch and tints the controls. A bgColor of -1
  * leaves toolbarColor and the bar unchanged; a primaryTextColor of -1 makes applyToolbarColor
  * fall back to the toolbar theme.
  */
 @Override
 protected void onToolbarSwatchReady(int bgColor, int primaryTextColor)
 {
  if (bgColor!=-1)
  {
   // store the bgColor
   toolbarColor=bgColor;

   // give the music controls the swatch color
   LinearLayout layout=(LinearLayout)findViewById(R.id.music_controls);
   if (layout!=null)
   {
    layout.setBackgroundColor(toolbarColor);
   }
  }

  applyToolbarColor(primaryTextColor);
 }

 /**
  * With -1 the primary colour comes from the toolbar theme, and if the theme attribute is missing
  * the previous primaryColor is kept. The secondary colour falls back to the primary colour, so
  * the primary colour must be settled first.
  */
 private void applyToolbarColor(int color)
 {
  if (color == -1)
  {
   // no color given - use the text color of the toolbar theme
   int themeResId=ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
   if (themeResId != 0)
   {
    primaryColor=ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
   }
  }
  else
  {
   primaryColor=color;
  }

  secondaryColor=primaryColor;
  int themeResId=ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
  if (themeResId != 0)
  {
   secondaryColor=ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeResId), primaryColor);
  }

  // SRC_IN keeps each icon's shape, taken from its alpha, and fills it with primaryColor.
  ImageView playView=(ImageView)findViewById(R.id.play);
  if (playView != null)
  {
   playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
  }

  ImageView pauseView=(ImageView)findViewById(R.id.pause);
  if (pauseView != null)
  {
   pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
  }

  TextView titleView=(TextView)findViewById(R.id.track_title);
  if (titleView != null)
  {
   titleView.setTextColor(primaryColor);
  }

  TextView timeView=(TextView)findViewById(R.id.time_current);
  if (timeView != null)
  {
   timeView.setTextColor(primaryColor);
  }

  ImageView stopView=(ImageView)findViewById(R.id.stop);
  if (stopView != null)
  {
   stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
  }
 }

 @Override
 protected boolean getHandleCustomWindowColor()
 {
  return false;
 }



 @Override
 protected boolean isParentReachable()
 {
  return parentChecker.isReachable(this, "material");
 }



 /**
  * Reads the service position and shows it on the seek bar and in the time text. It reposts itself
  * every 1000 ms only while the service reports playing, so the chain ends by itself after a pause
  * or a stop. It posts on the seek bar when that view is present and on the time view otherwise. A
  * position of -1 means there is no position and shows as 0:00.
  */
 private Runnable progressUpdater=new Runnable()
 {
  @Override
  public void run()
  {
   if (audioService!=null)
   {
    if (seekBar!=null)
    {
     int position=audioService.getPosition();
     if (position!=-1)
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
      seekBar.postDelayed(progressUpdater, 1000);
     }
    }
    else
    {
     int position=audioService.getPosition();
     if (position!=-1)
     {
      setTimeText(TimeFormatter.format(position));
     }
     else
     {
      setTimeText("0:00");
     }

     if (audioService.isPlaying())
     {
      currentTimeView.postDelayed(progressUpdater, 1000);
     }
    }
   }
  }
 };

 /**
  * Timer whose tick toggles the time view between visible and invisible. AudioServiceReceiver
  * starts it on Preparing, Playing and Stopped and stops it on Paused.
  */
 private BlinkTimer progressTimer=new BlinkTimer(new Runnable()
 {
  @Override
  public void run()
  {
   if (currentTimeView!=null)
   {
    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
    blinkOn=!blinkOn;
   }
  }
 });


 /**
  * Builds "title (artist, album, year)", leaving out empty metadata, and appends the URI for
  * remote items. For example, title "Song", artist "A", no album, year "1999" and remote URI "u"
  * give "Song (A, 1999) u". Without a title, the URI alone is used; a null item gives empty text.
  * The result is wrapped in the listening_to string.
  */
 private String buildNowPlayingText(AudioItem item)
 {
  String text="";

  if (item!=null)
  {
   if (item.title!=null && item.title.length()>0)
   {
    text=item.title;

    String artist=item.artist;
    String album=item.album;
    String year=item.year;

    boolean hasArtist=artist!=null && artist.length()>0;
    boolean hasAlbum=album!=null && album.length()>0;
    boolean hasYear=year!=null && year.length()>0;
    
    if (hasArtist || hasAlbum || hasYear)
    {
     // Build a list of "title (artist, album, year)"
     // since we have at least one metadata, leave out any that are empty

     text+=" (";

     if (hasArtist)
     {
      text+=artist;
      if (hasAlbum)
      {
       text+=", "+album;
      }
      if (hasYear)
      {
       text+=", "+year;
      }
     }
     else if (hasAlbum)
     {
      text+=album;
      if (hasYear)
      {
       text+=", "+year;
      }
     }
     else if (hasYear)
     {
      text+=year;
     }

     text+=")";
    }

    if (item.isRemote())
    {
     // this is a stream item
     // append the stream URL to the text string
     // if the string isn't empty, append a blank before the stream URL
     if (text.length()>0)
     {
      text+=" ";
     }

     text+=item.uri;
    }

   }
   else if (item.uri!=null && item.uri.length()>0)
   {
    // no title or metadata - just show the stream address
    text=item.uri;
   }

  }

  return getString(R.string.listening_to, text);
 }

 /**
  * Handles the on-screen controls. Play, pause and stop are sent to the service as start intents,
  * and they do nothing while the service is not connected.
  */
 @Override
 public void onClick(View v)
 {
  if (v != null)
  {
   switch (v.getId())
   {
    case R.id.play:
    {
     if (audioService != null)
     {
      // the audioService is always given this playlist,
      // whether it is switching playlists or resuming
      audioService.setPlaylist(playlist);
      audioService.playerType=3;

      Intent intent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      // Play starts at the playlist's current index, or at 0 when there is no playlist.
      intent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
      intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
      startService(intent);

      getEventName();
      getActivityTitleForAnalytics();
     }
    }
    break;

    case R.id.pause:
    {
     if (audioService != null)
     {
      startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
     }
    }
    break;

    case R.id.stop:
    {
     if (audioService != null)
     {
      startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
     }
    }
    break;

    case R.id.prev:
    {
     // When the service is playing this playlist, previous goes to the service. Otherwise only the
     // local cursor moves and the list redraws, and no playback starts; next below works the same
     // way.
     if (isCurrentPlaylist())
     {
      startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
     }
     else if (playlist != null)
     {
      playlist.previous();
      RecyclerView.Adapter adapter=recyclerView.getAdapter();
      if (adapter != null)
      {
       adapter.notifyDataSetChanged();
      }
     }
     else
     {
      Toast.makeText(Radio165079.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
     }
    }
    break;

    case R.id.next:
    {
     if (isCurrentPlaylist())
     {
      startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
     }
     else if (playlist != null)
     {
      playlist.advance(Playlist.AdvanceReason.MANUAL);
      RecyclerView.Adapter adapter=recyclerView.getAdapter();
      if (adapter != null)
      {
       adapter.notifyDataSetChanged();
      }
     }
     else
     {
      Toast.makeText(Radio165079.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
     }
    }
    break;

    case R.id.indicator_shuffle:
    {
     // SHUFFLE
     if (getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL)
     {
      // Every mode other than SEQUENTIAL switches back to SEQUENTIAL, so the indicator toggles
      // between the two modes.
      setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
     }
     else
     {
      setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
     }
    }
    break;

    case R.id.indicator_repeat:
    {
     // REPEAT
     Playlist.RepeatMode mode=playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
     // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Without a playlist the mode
     // counts as OFF, so the first tap sets ONE_TRACK.
     switch (mode)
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
     }

    }
    break;
   }
  }
 }

 @Override
 public void onBackPressed()
 {
  super.onBackPressed();
 }

 /**
  * Inflates the controls, wires the buttons and the list, restores saved state and reads the
  * launch intent. It then either builds the playlist directly or hands loading to
  * Radio165079_PlaylistManager. Binding to the service is left to onStart.
  */
 @Override
 public void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);

  broadcastManager=LocalBroadcastManager.getInstance(this);

  setToolbarTitle(R.string.Radio165079_activity_title);

  ViewStub controlsStub=(ViewStub)findViewById(R.id.music_controls);
  if (controlsStub != null)
  {
   controlsStub.setLayoutResource(R.layout.radio_controls);
   // With NO_ID, the inflated view keeps the id given in the radio_controls layout instead of
   // taking the stub's id.
   controlsStub.setInflatedId(View.NO_ID);

   View controls=controlsStub.inflate();
   if (controls == null)
   {
    controlsStub.setVisibility(View.GONE);
   }
  }

  // Each button is looked up once and cached; updateControls uses the same lazy lookup.
  if (playButton == null)
  {
   playButton=(ImageButton)findViewById(R.id.play);
  }
  if (playButton != null)
  {
   playButton.setOnClickListener(this);
  }

  if (pauseButton == null)
  {
   pauseButton=(ImageButton)findViewById(R.id.pause);
  }
  if (pauseButton != null)
  {
   pauseButton.setOnClickListener(this);
  }

  if (stopButton == null)
  {
   stopButton=(ImageButton)findViewById(R.id.stop);
  }
  if (stopButton != null)
  {
   stopButton.setOnClickListener(this);
  }

  // set up track list

  recyclerView=(RecyclerView)findViewById(R.id.recycler);
  recyclerView.setHasFixedSize(true);

  layoutManager=new LinearLayoutManager(this);
  recyclerView.setLayoutManager(layoutManager);

  if (appColor == -1)
  {
   appColor=AppUtils.getAppIndex(this);
  }

  boolean waitingOnPlaylist=false;
  boolean savedShowingTrackInfo=false;
  // These keys match the ones written in onSaveInstanceState.
  if (savedInstanceState != null)
  {
   savedShowingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
   showingTrackInfo=savedShowingTrackInfo;
   lastBadStatusUrl=savedInstanceState.getString("LastBad7Html");

   trackInfoItem=savedInstanceState.getParcelable("GettingTrackInfo");
   // A saved trackInfoItem means a lookup was running when the activity went away.
   waitingOnPlaylist=trackInfoItem != null;
   trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
   trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
   trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
   trackInfoYear=savedInstanceState.getString("TrackInfoYear");
   trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
   trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
   trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY", 0);

   statusText=savedInstanceState.getString("StatusText");
   if (statusText != null)
   {
    setTrackTitle(statusText);
   }

   startProgressWhenReady=savedInstanceState.getBoolean("StartProgressWhenActionReady");
   refreshPending=savedInstanceState.getBoolean("NeedRefreshAction");
   playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
  }

  // set up locals
  boolean fromNotification=false;

  // check for intent extra (from notification or launcher)
  Intent intent=getIntent();
  if (intent != null)
  {
   autoPlayTrack=intent.getIntExtra("AutoPlayTrack", -1);
   fromNotification=intent.getBooleanExtra("fromNotification", false);
  }

  // For example, a launch from the notification carries fromNotification=true, so autoPlayOnStart
  // is false and nothing starts by itself. Recreation from saved state also leaves it false.
  autoPlayOnStart=savedInstanceState == null && !fromNotification;

  // When the manager is idle, the playlist is either expandable and loaded through the manager, or
  // built right here from four resource arrays.
  if (!Radio165079_PlaylistManager.isLoadingOrExpanding(this))
  {
   // expandable playlists are loaded by the playlist manager service
   playlistExpandable=Playlist.isExpandable(this, R.array.Radio165079_track_types, R.array.Radio165079_track_files);
   if (playlistExpandable)
   {
    refreshPending=true;
    // When a track-info dialog is showing or pending, the load asks for a maximum age of 0 ms;
    // otherwise it accepts a saved playlist up to 86400000 ms (24 hours) old.
    startPlaylistLoad(showingTrackInfo || waitingOnPlaylist ? 0 : 86400000L);
   }
   else
   {
    // The build is synchronous, and its id is the class name, the same id reloadPlaylist gives its
    // own build.
    Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder(this);
    builder.folder="Radio165079/radio_playlist_0";

    Playlist.PlaylistBuilder expander=builder.fromResources(this,
     R.array.Radio165079_track_files,
     R.array.Radio165079_track_titles,
     R.array.Radio165079_track_descriptions,
     R.array.Radio165079_track_types);

    expander.source=Playlist.PlaylistSource.AUTOMATIC;
    expander.playMode=getPlaylistMode();
    expander.repeatMode=Playlist.RepeatMode.OFF;

    expander.id=getClass().getName();

    playlist=expander.build();

    refreshList();
   }
  }
  else
  {
   // The manager is busy, so the activity was recreated mid-load. The flags come from the saved
   // state and are recomputed only on a fresh start.
   if (savedInstanceState == null)
   {
    refreshPending=playlistExpandable=Playlist.isExpandable(this, R.array.Radio165079_track_types, R.array.Radio165079_track_files);
   }

   if (Radio165079_PlaylistManager.isLoadingOrExpanding(this))
   {
    // activity must have been restarted while playlist is loading
    showRefreshButton();
   }
  }

  // volume keys control the 'STREAM_MUSIC' stream
  setVolumeControlStream(AudioManager.STREAM_MUSIC);

  AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

  Display display=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
  if (display != null)
  {
   displayRotation=display.getRotation();
  }

  // Applies the theme colours now; onToolbarSwatchReady may replace them later.
  applyToolbarColor(-1);
 }

 /**
  * Dialog 2 shows the track info and keeps its view in trackInfoView for onPrepareDialog to fill.
  * Dialog 3 is an indeterminate progress dialog shown while onPrepareDialog's lookup runs.
  * Cancelling dialog 3 cancels the task and removes the dialog, so it is built fresh the next
  * time.
  */
 @Override
 protected Dialog onCreateDialog(int id)
 {
  Dialog dialog;
  switch (id)
  {
   case 2:
   {
    trackInfoView=LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

    dialog=new android.support.v7.app.AlertDialog.Builder(this)
     .setTitle(R.string.track_info_dialog_title)
     .setView(trackInfoView)
     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
     {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
       showingTrackInfo=false;
      }
     })

     .setOnCancelListener(new DialogInterface.OnCancelListener()
     {
      @Override
      public void onCancel(DialogInterface dialog)
      {
       showingTrackInfo=false;
      }
     })

     .create();
   }
   break;

   case 3:
   {
    ProgressDialog progressDialog=new ProgressDialog(this);
    dialog=progressDialog;
    progressDialog.setMessage(getString(R.string.getting_track_info));
    progressDialog.setIndeterminate(true);
    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
     @Override
     public void onCancel(DialogInterface dialog)
     {
      if (trackInfoTask !=null)
      {
       trackInfoTask.cancel(true);
       trackInfoTask=null;
       trackInfoItem=null;
       removeDialog(3);
      }
     }
    });
   }
   break;

   default:
   {
    dialog=super.onCreateDialog(id);
   }
   break;
  }

  return dialog;
 }


 /**
  * The share item appears only when shareVisible is set. The refresh item stays only while
  * refreshPending is set; it is then stored in refreshMenuItem, and a progress request made
  * earlier through showRefreshButton is replayed.
  */
 @Override
 public boolean onCreateOptionsMenu(Menu menu)
 {
  MenuInflater inflater=getMenuInflater();
  inflater.inflate(R.menu.radio_list_options_menu, menu);

  MenuItem menuItem;

  if (shareVisible)
  {
   menuItem=menu.findItem(R.id.share);
   if (menuItem != null)
   {
    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    menuItem.setIcon(R.drawable.ic_share_black_24dp);
   }
  }
  else
  {
   menu.removeItem(R.id.share);
  }

  if (refreshPending)
  {
   refreshMenuItem=menu.findItem(R.id.refresh);
   if (startProgressWhenReady)
   {
    showRefreshButton();
   }
  }
  else
  {
   refreshMenuItem=null;
   menu.removeItem(R.id.refresh);
  }

  boolean result=super.onCreateOptionsMenu(inflater, menu, false);
  return result;
 }

 @Override
 public void onDelayedAdLoad()
 {
  super.onDelayedAdLoad();
  AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

 }

 /**
  * Cancels a running lookup and drops the service reference before the superclass tears down.
  */
 @Override
 public void onDestroy()
 {
  if (trackInfoTask!=null)
  {
   trackInfoTask.cancel(true);
   trackInfoTask=null;
  }

  trackInfoItem=null;

  audioService=null;

  super.onDestroy();
 }


 /**
  * Items that leave handled false are also passed to the superclass.
  */
 @Override
 public boolean onOptionsItemSelected(MenuItem item)
 {
  boolean handled=false;

  switch (item.getItemId())
  {
   case R.id.goto_current_track:
   {
    // This item only shows the no_current_track toast, whatever is playing.
    Toast.makeText(Radio165079.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    handled=true;
   }
   break;

   case R.id.shuffle_mode_on:
   {
    // handled stays false for the shuffle items, so the superclass is consulted as well.
    setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
   }
   break;

   case R.id.shuffle_mode_off:
   {
    setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
   }
   break;

   case R.id.repeat_mode_off:
   {
    // The repeat items count as handled only when a playlist exists.
    if (playlist != null)
    {
     setRepeatMode(Playlist.RepeatMode.OFF, null);
     handled=true;
    }
   }
   break;

   case R.id.repeat_mode_single:
   {
    if (playlist != null)
    {
     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
     handled=true;
    }
   }
   break;

   case R.id.repeat_mode_all:
   {
    if (playlist != null)
    {
     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
     handled=true;
    }
   }
   break;

   case R.id.refresh:
   {
    handled=true;
    // The scroll position is saved before the playlist is expanded again, so refreshList can
    // restore it when PLAYLIST_EXPANDED arrives.
    saveListState();
    reloadPlaylist();

    getEventName();
    getActivityTitleForAnalytics();
   }
   break;

   case R.id.share:
   {
    // The share text comes first from the service's now-playing text (skipped when it equals
    // no_track) plus a stream URI, then from the last selected playlist item, and finally from the
    // app name.
    String text="";

    if (audioService != null && audioService.hasCurrentTrack())
    {
     // get the current track title from the service as it
     // should match the text being shown
     String title=audioService.getNowPlayingText();

     if (title != null && title.length()>0 && !title.equals(getString(R.string.no_track)))
     {
      text=getString(R.string.listening_to, title);
     }

     // get the current track, and if it's a stream, add the URL
     AudioItem audioItem=audioService.getCurrentItem();
     if (audioItem!=null && audioItem.isRemote())
     {
      if (text.length()>0)
      {
       text+=" ";
      }

      text+=audioItem.uri;
     }
    }
    else if (playlist != null && playlist.getCurrentIndex() != -1)
    {
     // app is not currently playing a track, but we can show the last track selected
     text=buildNowPlayingText(playlist.getCurrentItem());
    }

    if (text.length() == 0)
    {
     // just advertise the app
     text=getString(R.string.listening_to, AppUtils.getAppName(this, appColor));
    }

    Intent intent=new Intent(android.content.Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
    startActivity(intent);
   }
   handled=true;
   break;

   case R.id.stop:
   {
    if (audioService != null)
    {
     startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
   }
   handled=true;
   break;
  }

  return handled || super.onOptionsItemSelected(item);
 }

 @Override
 public void onPause()
 {
  super.onPause();
  // The list position and playlist state are written on every pause, so restoreListScroll reads a
  // fresh value.
  saveListState();

  retainingInstance=false;

 }

 @Override
 protected void onPrepareDialog(int id, Dialog dialog)
 {
  // For dialog 2, fills the sections from the trackInfo fields. For dialog 3, starts the lookup
  // that later shows dialog 2.
  super.onPrepareDialog(id, dialog);

  switch (id)
  {
   case 2:
   {
    if (showingTrackInfo && trackInfoView !=null)
    {
     TextView textView;
     View heading;

     TextView titleView=(TextView)trackInfoView.findViewById(R.id.title_text);
     if (titleView != null)
     {
      String title=trackInfoTitle;
      if (title == null || title.length() == 0)
      {
       title=getString(R.string.track_has_no_title);
      }

      titleView.setText(title);
     }

     // Each optional section (artist, album, year, stream stats and description) shows its
     // heading, divider and text together when its value is non-empty, and hides all three when
     // the value is null or empty.
     heading=trackInfoView.findViewById(R.id.artist_heading);
     View line=trackInfoView.findViewById(R.id.artist_line);
     textView=(TextView)trackInfoView.findViewById(R.id.artist_text);
     if (trackInfoArtist != null && trackInfoArtist.length() > 0)
     {
      if (heading != null)
      {
       heading.setVisibility(View.VISIBLE);
      }
      if (line != null)
      {
       line.setVisibility(View.VISIBLE);
      }
      if (textView != null)
      {
       textView.setText(trackInfoArtist);
       textView.setVisibility(View.VISIBLE);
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
      if (textView != null)
      {
       textView.setVisibility(View.GONE);
      }
     }

     heading=trackInfoView.findViewById(R.id.album_heading);
     line=trackInfoView.findViewById(R.id.album_line);
     textView=(TextView)trackInfoView.findViewById(R.id.album_text);
     if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
     {
      if (heading != null)
      {
       heading.setVisibility(View.VISIBLE);
      }
      if (line != null)
      {
       line.setVisibility(View.VISIBLE);
      }
      if (textView != null)
      {
       textView.setText(trackInfoAlbum);
       textView.setVisibility(View.VISIBLE);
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
      if (textView != null)
      {
       textView.setVisibility(View.GONE);
      }
     }

     heading=trackInfoView.findViewById(R.id.year_heading);
     line=trackInfoView.findViewById(R.id.year_line);
     textView=(TextView)trackInfoView.findViewById(R.id.year_text);
     if (trackInfoYear != null && trackInfoYear.length() > 0)
     {
      if (heading != null)
      {
       heading.setVisibility(View.VISIBLE);
      }
      if (line != null)
      {
       line.setVisibility(View.VISIBLE);
      }
      if (textView != null)
      {
       textView.setText(trackInfoYear);
       textView.setVisibility(View.VISIBLE);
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
      if (textView != null)
      {
       textView.setVisibility(View.GONE);
      }
     }

     heading=trackInfoView.findViewById(R.id.shoutcast_heading);
     line=trackInfoView.findViewById(R.id.shoutcast_line);
     textView=(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
     if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
     {
      if (heading != null)
      {
       heading.setVisibility(View.VISIBLE);
      }
      if (line != null)
      {
       line.setVisibility(View.VISIBLE);
      }
      if (textView != null)
      {
       textView.setText(trackInfoShoutcast);
       textView.setVisibility(View.VISIBLE);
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
      if (textView != null)
      {
       textView.setVisibility(View.GONE);
      }
     }

     heading=trackInfoView.findViewById(R.id.description_heading);
     line=trackInfoView.findViewById(R.id.description_line);
     textView=(TextView)trackInfoView.findViewById(R.id.description_text);
     if (trackInfoDescription != null && trackInfoDescription.length() > 0)
     {
      if (heading != null)
      {
       heading.setVisibility(View.VISIBLE);
      }
      if (line != null)
      {
       line.setVisibility(View.VISIBLE);
      }
      if (textView != null)
      {
       textView.setText(trackInfoDescription);
       textView.setVisibility(View.VISIBLE);
      }
      else
      {
       // When the description text view is missing, the method returns before it restores the
       // scroll position.
       return;
      }

      // restore scroll Y
      final ScrollView scrollView=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
       // Posted, so the scroll is applied after the dialog has laid out the new text.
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
      if (textView != null)
      {
       textView.setVisibility(View.GONE);
      }
     }
    }
   }
   break;

   case 3:
   {
    // Chooses the lookup by item type: live streams go to MetadataTask, assets to AssetInfoTask,
    // and other items to HtmlInfoTask. Without an item, the progress dialog is removed.
    final AudioItem item=trackInfoItem;
    if (item != null)
    {
     if (item.type.isLiveStream())
     {
      // don't get metadata for live streams unless the url is different from the last one that we considered "bad"
      if (isNotLastBadStatusUrl(item.uri))
      {
       trackInfoItem=item;
       MetadataTask metadataTask=new MetadataTask(new Radio165079TrackInfoListener(this, item));
       trackInfoTask=metadataTask;
       metadataTask.execute(new String[]{item.uri});
       return;
      }

      // don't show track metadata
      showTrackInfo(item, ShoutcastInfo.empty());
      return;
     }

     trackInfoItem=item;
     // The callback closes dialog 3 and opens dialog 2. When the lookup returns null metadata, the
     // item's own title, album, artist and year are shown instead; the stream stats section is
     // cleared.
     TrackInfoCallback callback=new TrackInfoCallback()
     {
      @Override
      public void onTrackInfo(TrackInfo metadata)
      {
       trackInfoTask=null;
       trackInfoItem=null;
       removeDialog(3);

       if (metadata != null)
       {
        trackInfoTitle=metadata.title;
        trackInfoAlbum=metadata.album;
        trackInfoArtist=metadata.artist;
        trackInfoYear=metadata.year;
       }
       else
       {
        trackInfoTitle=item.title;
        trackInfoAlbum=item.album;
        trackInfoArtist=item.artist;
        trackInfoYear=item.year;
       }
       trackInfoShoutcast="";
       trackInfoDescription=item.description;
       trackInfoScrollY=0;
       showingTrackInfo=true;
       showDialog(2);
      }
     };

     if (item.isAsset())
     {
      AssetInfoTask assetTask=new AssetInfoTask(callback);
      trackInfoTask=assetTask;

      try
      {
       String fileName=item.uri;
       // For example, folder "Radio165079/radio_playlist_0" with uri "a.mp3" opens the asset
       // "Radio165079/radio_playlist_0/a.mp3"; a null or empty folder leaves the uri unchanged.
       String folder=playlist != null ? playlist.folder : "Radio165079/radio_playlist_0";
       if (folder != null && !"".equals(folder))
       {
        fileName=folder+"/"+fileName;
       }

       assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
       return;
      }
      catch (IOException e)
      {
       e.printStackTrace();
       trackInfoTask=null;
       trackInfoItem=null;
       // If the asset cannot be opened, the dialog still shows the item's basic info. The call is
       // posted so it runs after this prepare call returns.
       if (handler != null)
       {
        handler.post(new Runnable()
        {
         @Override
         public void run()
         {
          showTrackInfo(item, ShoutcastInfo.empty());
         }
        });
       }
       return;
      }
     }

     HtmlInfoTask htmlTask=new HtmlInfoTask(callback);
     trackInfoTask=htmlTask;
     htmlTask.execute(new String[]{item.uri});
     return;
    }

    // The removal is posted, so it runs after showDialog has finished with this dialog.
    if (handler != null)
    {
     handler.post(new Runnable()
     {
      @Override
      public void run()
      {
       removeDialog(3);
      }
     });
    }
   }
   break;
  }
 }

 @Override
 public boolean onPrepareOptionsMenu(Menu menu)
 {
  return super.onPrepareOptionsMenu(menu);
 }

 @Override
 protected void onRestart()
 {
  super.onRestart();

  // Only expandable playlists are checked on restart. An EXPANDED status expands again from
  // resources, a SAVED status loads the saved file with the 24-hour maximum age, and other
  // statuses do nothing.
  if (playlistExpandable)
  {
   AdManager.reset();

   PlaylistStatus status=Radio165079_PlaylistManager.readStatus(this);
   if (status == PlaylistStatus.EXPANDED)
   {
    reloadPlaylist();
   }
   else if (status == PlaylistStatus.SAVED)
   {
    startPlaylistLoad(86400000L);
   }
  }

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


 @Override
 public Object onRetainCustomNonConfigurationInstance()
 {
  // Marks that the instance is being retained across a configuration change; onPause clears the
  // flag again.
  retainingInstance=true;
  return super.onRetainCustomNonConfigurationInstance();
 }

 @Override
 public void onSaveInstanceState(Bundle outState)
 {
  // Writes the state that onCreate reads back. trackInfoItem is saved only while a lookup runs,
  // and the scroll Y only while dialog 2 is showing and its view exists.
  super.onSaveInstanceState(outState);

  if (trackInfoItem != null)
  {
   outState.putParcelable("GettingTrackInfo", trackInfoItem);
  }
  outState.putString("LastBad7Html", lastBadStatusUrl);

  outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
  if (showingTrackInfo && trackInfoView !=null)
  {
   View scrollView=trackInfoView.findViewById(R.id.scrollview);
   if (scrollView != null)
   {
    trackInfoScrollY=scrollView.getScrollY();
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
  outState.putBoolean("NeedRefreshAction", refreshPending);
  outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

  outState.putString("StatusText", statusText);
 }

 @Override
 public void onStart()
 {
  // Binds to AudioService and registers the three local receivers. Each receiver is registered
  // only when its field is null; onStop unregisters and nulls them, so each start and stop pair
  // registers them once.
  super.onStart();

  playerType=PodcastPreferences.getPlayerType(this);

  if (!audioServiceBound && !audioServiceBinding)
  {
   audioServiceBinding=true;

   // BIND_AUTO_CREATE creates the service if it is not running. The PLAYER_TYPE extra carries the
   // same value 3 that every request here uses.
   Intent intent=new Intent("com.mivorio.dev531981.app579990.audio.action.START", null, this, AudioService.class);
   intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
   bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
  }


  // All receivers use LocalBroadcastManager, so they receive only broadcasts sent within this
  // process.
  IntentFilter filter;

  if (audioServiceReceiver == null)
  {
   filter=new IntentFilter("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED");
   filter.addAction("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED");
   filter.addAction("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED");
   filter.addAction("com.mivorio.dev531981.app579990.broadcast.TRACK_CHANGED");
   filter.addAction("com.mivorio.dev531981.app579990.broadcast.ERROR");
   filter.addCategory(Intent.CATEGORY_DEFAULT);
   audioServiceReceiver=new AudioServiceReceiver();
   if (audioServiceReceiver != null)
   {
    broadcastManager.registerReceiver(audioServiceReceiver, filter);
   }
  }
  if (setRingtoneReceiver == null)
  {
   filter=new IntentFilter("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_SET");
   filter.addAction("com.mivorio.dev531981.app579990.SetRingtoneService.ERROR");
   filter.addCategory(Intent.CATEGORY_DEFAULT);
   setRingtoneReceiver=new SetRingtoneReceiver();
   if (setRingtoneReceiver != null)
   {
    broadcastManager.registerReceiver(setRingtoneReceiver, filter);
   }
  }

  if (playlistManagerReceiver == null)
  {
   filter=new IntentFilter("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.broadcast.PLAYLIST_LOADED");
   filter.addAction("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
   filter.addAction("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.broadcast.PLAYLIST_SAVED");
   filter.addAction("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
   filter.addAction("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.broadcast.ERROR");
   filter.addCategory(Intent.CATEGORY_DEFAULT);
   playlistManagerReceiver=new PlaylistManagerReceiver();
   if (playlistManagerReceiver != null)
   {
    broadcastManager.registerReceiver(playlistManagerReceiver, filter);
   }
  }

  // Does nothing until audioService is set; onServiceConnected calls it again once the binding
  // completes.
  updatePlaybackUi();
 }

 @Override
 public void onStop()
 {
  // Saves an expandable playlist unless the manager is already saving or expanding it, then
  // releases the sync task, the binding and the receivers.
  super.onStop();

  if (playlistExpandable && !Radio165079_PlaylistManager.isSavingOrExpanding(this))
  {
   savePlaylist();
  }

  if (cacheSyncTask != null)
  {
   cacheSyncTask.cancel(true);
   cacheSyncTask=null;
  }

  if (audioServiceBound)
  {
   unbindService(audioServiceConnection);
   audioServiceBound=false;
   audioServiceBinding=false;
  }

  if (audioServiceReceiver != null)
  {
   broadcastManager.unregisterReceiver(audioServiceReceiver);
   audioServiceReceiver=null;
  }

  if (setRingtoneReceiver != null)
  {
   broadcastManager.unregisterReceiver(setRingtoneReceiver);
   setRingtoneReceiver=null;
  }

  if (playlistManagerReceiver != null)
  {
   broadcastManager.unregisterReceiver(playlistManagerReceiver);
   playlistManagerReceiver=null;
  }

  // The cached title and seek views are dropped so they are looked up again. A null trackTitleView
  // also makes updatePlaybackUi rewrite the title after the next start.
  trackTitleView=null;
  seekBar=null;

  hideRefreshButton();
 }


 @Override
 protected void onUserLeaveHint()
 {
 }

 @Override
 protected void setContentView()
 {
  setContentView(R.layout.audio_main);
 }

 /**
  * ContextMenuListener
  */

 @Override
 public void onCreateContextMenu(ContextMenu menu, int position)
 {
  // Each menu item's id carries the row position, and its group selects the action
  // onContextItemSelected runs: 6 track info (only for a non-null item), 1 ringtone (also needs
  // phone service), 2 notification sound, 3 alarm sound and 4 share. Each sound or share entry
  // also needs its allowed flag. Nothing is added without a playlist or for an invalid position.
  if (playlist!=null && playlist.isValidIndex(position))
  {
   AudioItem item=playlist.getItem(position);
   if (item==null)
   {
    menu.setHeaderTitle(R.string.audio_context_menu_title);
   }
   else
   {
    menu.setHeaderTitle(item.title);
    menu.add(6, position, 0, R.string.audio_context_menu_track_info);

   }

   if (ringtoneAllowed && hasPhoneService())
   {
    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
   }

   if (notificationSoundAllowed)
   {
    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
   }

   if (alarmSoundAllowed)
   {
    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
   }
   if (shareAllowed)
   {
    menu.add(4, position, 0, R.string.audio_context_menu_share);
   }
  }
 }

 public class AudioCacheServiceReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive(Context context, Intent intent)
  {
  }

 }

 /**
  * Applies playback broadcasts from AudioService to the controls, and ignores them unless the
  * service holds this activity's playlist.
  */
 public class AudioServiceReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive(Context context, Intent intent)
  {
   String action=intent.getAction();

   if (!isCurrentPlaylist())
   {
    return;
   }

   if ("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED".equals(action))
   {
    String stateName=intent.getStringExtra("com.mivorio.dev531981.app579990.extra.STATE");
    
    intent.getIntExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 0);
    
    // Enum.valueOf throws when the state extra is null or not a PlaybackState name.
    switch (AudioService.PlaybackState.valueOf(stateName))
    {
     // On Preparing, shows the new title, switches to the pause button, starts the blinking and
     // resets the position to 0:00.
     case Preparing:
     {
      if (audioService != null)
      {
       setTrackTitle(audioService.getNowPlayingText());
      }

      updateControls(true);

      if (progressTimer != null && currentTimeView != null)
      {
       progressTimer.start();
       currentTimeView.setVisibility(View.VISIBLE);
      }

      if (seekBar != null)
      {
       seekBar.setProgress(0);
      }

      // set the time display to zero - the progress timer will update it
      setTimeText("0:00");
     }
     break;

     case Playing:
     {
      updatePlaybackUi();

      updateControls(true);
      
      if (progressTimer != null && currentTimeView != null)
      {
       progressTimer.start();
       currentTimeView.setVisibility(View.VISIBLE);
      }
     }
     break;

     case Paused:
     {
      updateControls(false);
      
      if (progressTimer != null)
      {
       // pause the timer but don't reset the time text field
       progressTimer.stop();
      }
     }
     break;

     case Stopped:
     {
      // On Stopped, resets the seek bar and the time, shows the play button and blinks the time. A
      // non-empty title other than no_track is cleared.
      if (seekBar == null)
      {
       seekBar=(SeekBar)findViewById(R.id.seekbar);
      }
      if (seekBar != null)
      {
       seekBar.setProgress(0);
      }

      setTimeText("0:00");
      updateControls(false);

      if (progressTimer != null && currentTimeView != null)
      {
       progressTimer.start();
       currentTimeView.setVisibility(View.VISIBLE);
      }
      
      if (statusText != null && !statusText.equals(getString(R.string.no_track)))
      {
       setTrackTitle("");
      }

     }
     break;
    }

    // After each state change the list redraws, so the rows' play-state icons follow.
    RecyclerView.Adapter adapter=recyclerView.getAdapter();
    if (adapter != null)
    {
     adapter.notifyDataSetChanged();
    }
   }
   else if ("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED".equals(action))
   {
    if (seekBar != null)
    {
     int position=intent.getIntExtra("com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
     seekBar.setProgress(position);
     setTimeText(TimeFormatter.format(position));
    }
    else
    {
     int position=intent.getIntExtra("com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
     setTimeText(TimeFormatter.format(position));
    }
   }
   else if ("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
   {
    String text=intent.getStringExtra("com.mivorio.dev531981.app579990.extra.NOW_PLAYING_TEXT");
    // Missing or empty text shows the no_track string.
    if (text == null || text.length() == 0)
    {
     text=getString(R.string.no_track);
    }
    else
    {
     // if the audioService is stopped, check if the statusText is blank or "no track"
     // if the statusText is anything else, use "" instead
     if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
     {
      if (statusText != null && !statusText.equals(getString(R.string.no_track)))
      {
       text="";
      }
     }
    }

    setTrackTitle(text);
   }
   else if ("com.mivorio.dev531981.app579990.broadcast.TRACK_CHANGED".equals(action))
   {
   }
   else if ("com.mivorio.dev531981.app579990.broadcast.ERROR".equals(action))
   {
    String text=intent.getStringExtra("com.mivorio.dev531981.app579990.extra.ERROR_MESSAGE");
    // A null error message keeps the current title.
    if (text != null)
    {
     setTrackTitle(text);
    }
   }
  }
 }

 /**
  * Gate that most UI updates use: true only when the service is bound, a playlist exists and the
  * service's playlist isSamePlaylist with it.
  */
 private boolean isCurrentPlaylist()
 {
  return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
 }

 public class SetRingtoneReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive(Context context, Intent intent)
  {
   String action=intent.getAction();

   if (!"com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_SET".equals(action))
   {
    if ("com.mivorio.dev531981.app579990.SetRingtoneService.ERROR".equals(action))
    {
    }
   }
  }
 }

 private boolean cachedFileExists(String fileName)
 {
  // True only when the cache service is bound, the name is non-empty and a file exists at the path
  // the cache service gives for that name.
  return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
 }

 /**
  * Background pass that reconciles each playlist item's cache record with the files on disk and
  * with the service's playback. doInBackground returns a Boolean that tells onPostExecute whether
  * the list must redraw.
  */
 final class CacheSyncTask extends AsyncTask 
 {
  Radio165079 activity;

  @Override
  protected void onCancelled()
  {
  }

  @Override
  protected Object doInBackground(Object[] params)
  {
   boolean updateUI=false;

   if (activity.playlist == null || activity.audioCacheService == null)
   {
    if (activity.playlist != null)
    {
     AudioCacheService cacheService=activity.audioCacheService;
    }
   }
   else
   {
    boolean isWifi=NetworkState.isWifiConnected();
    boolean isOnline=NetworkState.isConnected();

    if (activity.audioService != null)
    {
     boolean samePlaylist=activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

     // if the audioService is running the playlist, get the current track
     AudioItem currentItem=samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

     int count=activity.playlist.size();
     for (int i=0; i < count; i++)
     {
      if (isCancelled())
      {
       break;
      }

      AudioItem item=activity.playlist.getItem(i);
      if (item == null)
      {
       continue;
      }

      String url=item.uri;

      boolean isCurrent=item.isSameAs(currentItem);

      // Only items with a cache record are adjusted. A locked record whose file is not found is
      // unlocked. A DOWNLOADED record is locked when its file is found and reset to NONE when it
      // is not. A file counts as found only while isWifi is true, so off Wi-Fi each check reports
      // it missing.
      if (activity.audioCacheService.isDownloaded(url))
      {
       CacheItem cacheItem=activity.audioCacheService.getCacheItem(url);
       if (cacheItem.locked)
       {
        // release the lock if the cached file is gone
        boolean hasFile=isWifi && activity.cachedFileExists(cacheItem.fileName);
        if (!hasFile)
        {
         activity.audioCacheService.setLocked(url, false);
         updateUI=true;
        }
       }
       else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
       {
        // make sure the downloaded file is still there...or reset the status
        boolean hasFile=isWifi && activity.cachedFileExists(cacheItem.fileName);
        if (hasFile)
        {
         activity.audioCacheService.setLocked(url, true);
        }
        else
        {
         activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
        }
        updateUI=true;
       }

       CacheItem.CacheState state=cacheItem.state;

       // A QUEUED record starts downloading once the device is online, but only for downloadable
       // items that are not live streams. A PLAYING or STREAMING record for any track that is not
       // the service's current one in this playlist becomes STOPPED.
       if (isOnline && state == CacheItem.CacheState.QUEUED)
       {
        if (item.isDownloadable() && !item.type.isLiveStream())
        {
         // queue the item for download since net access is available
         activity.audioCacheService.downloadFile(item.uri);
        }
       }
       else if ((state == CacheItem.CacheState.PLAYING ||
        state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
       {
        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
        updateUI=true;
       }
      }


      // make sure the current track shows the correct play state
      if (samePlaylist && isCurrent)
      {
       // The service's current track gets STREAMING or PLAYING while playing and PAUSED while
       // paused. In other service states it is left unchanged and requests no redraw.
       if (activity.audioService.isPlaying())
       {
        activity.audioCacheService.setStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
       }
       else if (activity.audioService.isPaused())
       {
        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
       }
       else
       {
        continue;
       }
       updateUI=true;
      }
     }
    }
    else
    {
     // Without a service only the lock and DOWNLOADED checks run; records in other states are
     // skipped.
     int count=activity.playlist.size();
     for (int i=0; i < count; i++)
     {
      if (isCancelled())
      {
       break;
      }

      AudioItem item=activity.playlist.getItem(i);
      if (item == null)
      {
       continue;
      }

      String url=item.uri;

      if (activity.audioCacheService.isDownloaded(url))
      {
       CacheItem cacheItem=activity.audioCacheService.getCacheItem(url);
       if (cacheItem.locked)
       {
        // release the lock if the cached file is gone
        boolean hasFile=isWifi && activity.cachedFileExists(cacheItem.fileName);
        if (hasFile)
        {
         continue;
        }
        activity.audioCacheService.setLocked(url, false);
       }
       else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
       {
        // make sure the downloaded file is still there...or reset the status
        boolean hasFile=isWifi && activity.cachedFileExists(cacheItem.fileName);
        if (hasFile)
        {
         activity.audioCacheService.setLocked(url, true);
        }
        else
        {
         activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
        }

       }
       else
       {
        continue;
       }

       updateUI=true;
      }
     }
    }
   }

   return updateUI;
  }

  @Override
  protected void onPostExecute(Object result)
  {
   boolean updateUI=(Boolean)result;
   if (!isCancelled() && updateUI)
   {
    // tell playlist to redraw itself - itemIcon status may not have changed,
    // but we can't tell at this point
    if (activity.recyclerView != null)
    {
     RecyclerView.Adapter adapter=activity.recyclerView.getAdapter();
     if (adapter != null)
     {
      adapter.notifyDataSetChanged();
     }
    }
   }
  }
 }

 @Override
 protected String getActivityTitleForAnalytics()
 {
  return getString(R.string.Radio165079_activity_title);
 }

 @Override
 protected String getActivityTypeForAnalytics()
 {
  return "Radio";
 }

 @Override
 public String[] getParentClassNamesArray()
 {
  return getResources().getStringArray(R.array.activity_000_classes);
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
 public void onActivityResult(int requestCode, int resultCode, Intent data)
 {
  // Request code 50 returns from the write-settings screen that requestWriteSettingsPermission
  // opened. If the permission is now granted, the pending assignment is retried and setItemAsSound
  // takes over the pending values; otherwise they are cleared.
  switch (requestCode)
  {
   case 50:
   {
    if (canWriteSettings())
    {
     if (pendingType != -1 && pendingTrack != -1)
     {
      setItemAsSound(pendingType, pendingTrack);
     }
    }
    else
    {
     pendingType=-1;
     pendingTrack=-1;
    }
   }
   break;
  }

  super.onActivityResult(requestCode, resultCode, data);
 }

 @Override
 public boolean onContextItemSelected(MenuItem item)
 {
  // The item id is the list position set when the menu was built, and the group selects the
  // action. A -1 position and unknown groups go to the superclass; handled groups return true.
  int position=item.getItemId();

  if (position != -1)
  {
   switch (item.getGroupId())
   {
    case 6:
    {
     if (playlist!=null)
     {
      AudioItem audioItem=playlist.getItem(position);
      if (audioItem!=null)
      {
       trackInfoItem=audioItem;
       // Dialog 3 runs the lookup in onPrepareDialog, which reads the trackInfoItem set just
       // before.
       showDialog(3);
      }
     }
    }
    break;

    case 1:
    {
     if (ringtoneAllowed)
     {
      // The sound is assigned straight away when system settings can be written. Otherwise the
      // write-settings dialog stores the request, and onActivityResult resumes it. Groups 2 and 3
      // below follow the same path.
      if (canWriteSettings())
      {
       setItemAsSound(1, position);
      }
      else
      {
       requestWriteSettingsPermission(1, position);
      }
     }
    }
    break;

    case 2:
    {
     if (notificationSoundAllowed)
     {
      if (canWriteSettings())
      {
       setItemAsSound(2, position);
      }
      else
      {
       requestWriteSettingsPermission(2, position);
      }
     }
    }
    break;

    case 3:
    {
     if (alarmSoundAllowed)
     {
      if (canWriteSettings())
      {
       setItemAsSound(3, position);
      }
      else
      {
       requestWriteSettingsPermission(3, position);
      }
     }
    }
    break;

    case 4:
    {
     if (shareAllowed)
     {
      Intent intent=null;

      if (playlist != null)
      {
       AudioItem audioItem=playlist.getItem(position);
       if (audioItem != null)
       {
        String text=buildNowPlayingText(audioItem);

        if (text.length() == 0)
        {
         // just advertise the app
         text=getString(R.string.listening_to, AppUtils.getAppName(this, appColor));
        }

        intent=new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
       }
       else
       {
        Toast.makeText(Radio165079.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
       }
      }
      else
      {
       Toast.makeText(Radio165079.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

      if (intent != null)
      {
       startActivity(intent);
      }
     }
    }
    break;

    case 14:
    case 15:
    {
     playTrack(position);

     getEventName();
     getActivityTitleForAnalytics();
    }
    break;

    case 16:
    {
     // Pause, and stop below, act only when the row is the service's current track in this
     // playlist.
     if (audioService != null &&
      playlist != null &&
      playlist.isSamePlaylist(audioService.getPlaylist()) &&
      playlist.isCurrentIndex(position))
     {
      audioService.playerType=3;
      audioService.setAutoPlay(false);

      Intent intent=new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
      startService(intent);
     }
    }
    break;

    case 17:
    {
     if (audioService != null &&
      playlist != null &&
      playlist.isSamePlaylist(audioService.getPlaylist()) &&
      playlist.isCurrentIndex(position))
     {
      audioService.playerType=3;
      audioService.setAutoPlay(false);

      Intent intent=new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      startService(intent);
     }
    }
    break;

    case 18:
    {
     // Resets a row's saved progress to 0. For the service's current track, playback is stopped
     // first. For other rows only the cache record changes, which needs the bound cache service.
     // The list redraws only if something was reset.
     if (audioService != null && playlist != null)
     {
      boolean reset=false;

      if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
       playlist.isCurrentIndex(position))
      {
       audioService.playerType=3;
       audioService.setAutoPlay(false);
       audioService.stopPlayback();

       if (audioCacheService != null)
       {
        audioCacheService.setProgress(playlist.getUri(position), 0);
       }

       reset=true;
      }
      else if (audioCacheService != null)
      {
       audioCacheService.setProgress(playlist.getUri(position), 0);
       reset=true;
      }

      if (reset)
      {
       RecyclerView.Adapter adapter=recyclerView.getAdapter();
       if (adapter != null)
       {
        adapter.notifyDataSetChanged();
       }
      }
     }
    }
    break;

    case 19:
    {
     if (playlist != null)
     {
      AudioItem audioItem=playlist.getItem(position);
      if (audioItem != null)
      {
       Intent intent;

       // Without a bound cache service, the delete is sent as a start intent carrying the URI;
       // with one, it is called directly. Group 12 downloads the same way.
       if (audioCacheService == null)
       {
        intent=new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
        startService(intent);
       }
       else
       {
        audioCacheService.deleteCachedFile(audioItem.uri);
       }
      }
     }
    }
    break;

    case 12:
    {
     if (playlist != null)
     {
      AudioItem audioItem=playlist.getItem(position);
      if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
      {
       Intent intent;

       if (audioCacheService == null)
       {
        intent=new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
        intent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", false);
        startService(intent);
       }
       else
       {
        audioCacheService.downloadFile(audioItem.uri);
       }
      }
     }
    }
    break;

    case 11:
    {
     // Download then play. Builds an AudioService play intent for this row and playlist, attaches
     // a PendingIntent that runs the manager's load of the saved playlist file, and wraps the play
     // intent in a PendingIntent. The cache service fires that PendingIntent after the download.
     // Each PendingIntent gets its own RequestCodes.next() code.
     if (playlist != null)
     {
      AudioItem audioItem=playlist.getItem(position);
      if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
      {
       int requestCode=RequestCodes.next();
       String itemTitle=audioItem.title;

       Intent playTrackIntent=new Intent("com.mivorio.dev531981.app579990.audio.action.PLAY", null, this, AudioService.class);
       playTrackIntent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", position);
       playTrackIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);

       if (playlist != null)
       {
        playTrackIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_ID", playlist.id);
       }

       playTrackIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_MANAGER_PREFIX", Radio165079_PlaylistManager.getActionPrefix());
       if (itemTitle != null && !itemTitle.isEmpty())
       {
        playTrackIntent.putExtra("com.mivorio.dev531981.app579990.extra.TITLE", itemTitle);
       }

       Intent loadIntent=Radio165079_PlaylistManager.createLoadIntent(this, "Radio165079_playlist.json");
       PendingIntent loadPendingIntent=PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
       playTrackIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

       PendingIntent pendingIntent=PendingIntent.getService(this, requestCode, playTrackIntent, 0);
       if (pendingIntent != null)
       {
        if (audioCacheService != null)
        {
         audioCacheService.download(audioItem.uri, false, true, pendingIntent);
        }
        else
        {
         Intent queueDownloadIntent=new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
         queueDownloadIntent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
         queueDownloadIntent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", true);
         queueDownloadIntent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY_INTENT", pendingIntent);

         startService(queueDownloadIntent);
        }

        getEventName();
        getActivityTitleForAnalytics();
       }
       else
       {
        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
       }
      }
     }
    }
    break;

    case 13:
    {
     if (playlist != null && audioCacheService != null)
     {
      AudioItem audioItem=playlist.getItem(position);
      if (audioItem != null)
      {
       audioCacheService.cancelDownload(audioItem.uri);
      }
     }
    }
    break;

    default:
     return super.onContextItemSelected(item);
   }

   return true;
  }

  return super.onContextItemSelected(item);
 }

 @Override
 public void onRequestPermissionsResult(int requestCode,
                                        String[] permissions, int[] grantResults)
 {
  // The request codes are the pendingType values that setItemAsSound passes: 1 ringtone, 2
  // notification and 3 alarm. A grant assigns pendingTrack; a denial or an empty result does
  // nothing. Both pending values are cleared in every case.
  switch (requestCode)
  {
   case 2:
   {
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    {
     setItemAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
    }
   }
   break;

   case 3:
   {
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    {
     setItemAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
    }
   }
   break;

   case 1:
   {
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    {
     setItemAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
    }
   }
   break;

   default:
   {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
   }
   break;
  }

  pendingType=-1;
  pendingTrack=-1;
 }

 @Override
 public void onItemClick(int position)
 {
  // Negative positions are ignored, so a click outside any row starts nothing.
  if (position < 0)
  {
   return;
  }

  playTrack(position);

  getEventName();
  getActivityTitleForAnalytics();
 }

 // end PlaylistAdapter.ItemClickListener

 private void startPlaylistLoad(long maxAgeMillis)
 {
  // Asks the manager to load the saved playlist file, passing maxAgeMillis through as
  // MAX_AGE_MILLISECS. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
  // PlaylistManagerReceiver.
  Intent startIntent=new Intent("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.action.LOAD", null, this, Radio165079_PlaylistManager.class);
  startIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165079_playlist.json");
  startIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
  startService(startIntent);
 }

 /**
  * Clears the lookup state at once. Then, on the UI thread, it removes dialog 3, fills the dialog
  * fields for the item and shows dialog 2. Artist, album and year are set empty, and the stream
  * stats go into the stats section.
  */
 void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo stats)
 {
  trackInfoTask=null;
  trackInfoItem=null;
  if (handler != null)
  {
   handler.post(new Runnable()
   {
    @Override
    public void run()
    {
     removeDialog(3);

     String metadataText="";
     // ShoutcastInfo.empty() is compared by identity, so only that shared instance counts as "no
     // stats".
     if (stats != null && stats != ShoutcastInfo.empty())
     {
      String line=System.getProperty("line.separator");

      // Example: title "Jazz" and song title "So What" gives "Jazz", a blank line, then "So
      // What".
      trackInfoTitle=stats.getSongTitle().length() > 0 ? audioItem.title+line+line+stats.getSongTitle() : audioItem.title;
      metadataText+=getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)+line;
      metadataText+=getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)+line;
      metadataText+=getString(R.string.metadata_peak_listeners, stats.peakListeners)+line;
      metadataText+=getString(R.string.metadata_max_listeners, stats.maxListeners)+line;
      metadataText+=getString(R.string.metadata_bitrate, stats.bitrate);
     }
     else
     {
      trackInfoTitle=audioItem.title;
      metadataText="";
     }

     trackInfoShoutcast=metadataText;

     trackInfoArtist="";
     trackInfoAlbum="";
     trackInfoYear="";
     trackInfoDescription=audioItem.description;
     trackInfoScrollY=0;
     showingTrackInfo=true;
     showDialog(2);

     // The result is discarded; lastBadStatusUrl is not changed here.
     isNotLastBadStatusUrl(audioItem.uri);
    }
   });
  }
 }

 /**
  * False for a null URL, so a live stream without a URI skips the metadata lookup and gets the
  * plain dialog.
  */
 private boolean isNotLastBadStatusUrl(String url)
 {
  return url != null && !url.equals(lastBadStatusUrl);
 }

 /**
  * Rebuilds the playlist from the four resource arrays through the manager. A fresh builder
  * playlist with this screen's folder, modes and id is published through setCurrentPlaylist. An
  * EXPAND request then names the arrays and the file and asks for a save afterwards. The progress
  * item shows until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status hides it.
  */
 private void reloadPlaylist()
 {
  Intent startIntent=new Intent("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio165079_PlaylistManager.class);

  Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder(this);
  builder.folder="Radio165079/radio_playlist_0";

  builder.source=Playlist.PlaylistSource.AUTOMATIC;
  builder.playMode=getPlaylistMode();
  builder.repeatMode=Playlist.RepeatMode.OFF;

  builder.id=getClass().getName();

  Radio165079_PlaylistManager.setCurrentPlaylist(builder.build());

  startIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165079_track_files);
  startIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165079_track_titles);
  startIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165079_track_descriptions);
  startIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165079_track_types);

  startIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165079_playlist.json");

  startIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

  startService(startIntent);

  showRefreshButton();
 }

 /**
  * Points the list at the current playlist: it creates the adapter on first use and swaps the
  * adapter's playlist after that, then restores the saved scroll. Pending autoplay is consumed
  * only when the service is connected; otherwise onServiceConnected handles it.
  */
 private void refreshList()
 {
  if (recyclerView == null)
  {
   return;
  }

  if (recyclerView.getAdapter() == null)
  {
   recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
    R.layout.audio_list_row_radio165079));
  }
  else
  {
   PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
   if (adapter != null)
   {
    adapter.setPlaylist(playlist);
   }
  }

  restoreListScroll();

  if (playlist != null && audioService != null)
  {
   if (autoPlayTrack >= 0)
   {
    boolean samePlaylist=playlist.isSamePlaylist(audioService.getPlaylist());
    // Due to precedence this reads stopped OR (paused AND other playlist). Autoplay fires only
    // in those states.
    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
    {
     playTrack(autoPlayTrack);
    }
    autoPlayTrack=-1;
   }
   else if (autoPlayOnStart)
   {
    boolean samePlaylist=playlist.isSamePlaylist(audioService.getPlaylist());
    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
    {
     playTrack(0);
    }
   }
   // Cleared even when nothing was played, so the autoplay can fire at most once.
   autoPlayOnStart=false;
  }
 }

 /**
  * Preferences file that holds PLAYLIST_MODE and REPEAT_MODE; the list position lives separately
  * in this activity's getPreferences file.
  */
 private SharedPreferences getPrefs()
 {
  return getSharedPreferences("com.mivorio.dev531981.app579990.AudioActivity", MODE_PRIVATE);
 }

 /**
  * Takes the mode from the local playlist, then from the service, and defaults to SEQUENTIAL.
  */
 private Playlist.PlayMode getPlaylistMode()
 {
  Playlist.PlayMode mode=null;
  if (mode == null)
  {
   if (playlist != null)
   {
    mode=playlist.playMode;
   }
   else if (audioService != null)
   {
    mode=audioService.getPlayMode();
   }
   else
   {
    mode=Playlist.PlayMode.SEQUENTIAL;
   }
  }

  return mode;
 }

 /**
  * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
  */
 private void restoreListScroll()
 {
  SharedPreferences prefs=getPreferences(MODE_PRIVATE);
  if (prefs != null)
  {
   int listIndex=prefs.getInt("listIndex", 0);
   if (layoutManager != null)
   {
    layoutManager.scrollToPosition(listIndex);
   }
  }
 }

 /**
  * Saves the first fully visible row, or 0 when no row is fully visible (for example, a single row
  * taller than the list), together with the playlist's playback state and current index. commit
  * writes synchronously.
  */
 private void saveListState()
 {
  if (layoutManager != null)
  {
   int listIndex=layoutManager.findFirstCompletelyVisibleItemPosition();
   if (listIndex == RecyclerView.NO_POSITION)
   {
    listIndex=0;
   }

   SharedPreferences prefs=getPreferences(MODE_PRIVATE);
   if (prefs != null)
   {
    SharedPreferences.Editor editor=prefs.edit();
    if (editor != null)
    {
     editor.putInt("listIndex", listIndex);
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


 /**
  * Sets the current index first, so the playlist handed to the service already points at the
  * track. If the adapter has no item at that index or the service is not connected, only the index
  * changes. Clearing trackTitleView makes updatePlaybackUi rewrite the title. When the activity is
  * not bound, the same play intent is also used to bind.
  */
 private void playTrack(int index)
 {
  if (playlist != null)
  {
   playlist.setCurrentIndex(index);
  }

  PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
  AudioItem item=adapter != null ? (AudioItem)adapter.getItem(index) : null;
  if (item != null && audioService != null)
  {
   audioService.setPlaylist(playlist);
   audioService.playerType=3;
   audioService.setAutoPlay(false);

   Intent intent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
   intent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", index);

   startService(intent);

   trackTitleView=null;

   if (!audioServiceBound)
   {
    audioServiceBinding=true;
    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
   }
   else
   {
    updatePlaybackUi();
   }
  }
 }

 /**
  * when the service holds this playlist, update the title, time and play / pause controls
  */

 private void updatePlaybackUi()
 {
  // The title is rewritten only while trackTitleView is null, which playTrack and onStop arrange.
  if (audioService != null && isCurrentPlaylist())
  {
   if (audioService.hasCurrentTrack())
   {
    if (trackTitleView == null)
    {
     setTrackTitle(audioService.getNowPlayingText());
    }

    int position=audioService.getPosition();
    if (position != -1)
    {
     setTimeText(TimeFormatter.format(position));
    }
    else
    {
     setTimeText("0:00");
    }
    if (audioService.isPlaying())
    {
     if (currentTimeView != null)
     {
      currentTimeView.postDelayed(progressUpdater, 1000);
     }
    }
   }
   else
   {
    setTimeText("0:00");
   }

   updateControls(audioService.isPlaying());
  }
 }

 private void updateControls(boolean isPlaying)
 {
  // When both buttons exist, exactly one of them is visible: pause only while this activity's
  // playlist is playing, play otherwise.
  boolean showPause=isPlaying && isCurrentPlaylist();

  if (playButton == null)
  {
   playButton=(ImageButton)findViewById(R.id.play);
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
   pauseButton=(ImageButton)(findViewById(R.id.pause));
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

 private void setTrackTitle(String text)
 {
  // statusText is kept even when the view is absent, so onSaveInstanceState can store it.
  statusText=text;
  if (trackTitleView == null)
  {
   trackTitleView=(TextView)findViewById(R.id.track_title);
  }
  if (trackTitleView != null)
  {
   trackTitleView.setText(text);
  }
 }

 private void setTimeText(String text)
 {
  if (currentTimeView == null)
  {
   currentTimeView=(TextView)findViewById(R.id.time_current);
  }
  if (currentTimeView != null)
  {
   currentTimeView.setText(text);
  }
 }

 private void savePlaylist()
 {
  // The playlist is handed to the manager through setCurrentPlaylist before the SAVE request that
  // names the shared playlist file is started.
  Intent startIntent=new Intent("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.action.SAVE", null, this, Radio165079_PlaylistManager.class);
  startIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165079_playlist.json");
  Radio165079_PlaylistManager.setCurrentPlaylist(playlist);
  startService(startIntent);
 }

 /**
  * Gives the service a replacement playlist while keeping its current track. When the service
  * already holds a playlist that is not isSamePlaylist, nothing changes. For the same tracks in
  * another instance, the current index comes from the old playlist if the item there matches the
  * service's current item; otherwise it is searched in the new playlist by item and then by URI.
  * Example: old index 3 no longer matches, but the current item's URI is found at 5, so the new
  * index becomes 5. The service's playback state is copied across.
  */
 private void updateServicePlaylist(Playlist newPlaylist)
 {
  if (audioService != null && newPlaylist != null)
  {
   Playlist oldPlaylist=audioService.getPlaylist();
   if (oldPlaylist != null)
   {
    Playlist.ensureInitialized();
    if (!oldPlaylist.isEqualTo(playlist))
    {
     if (!oldPlaylist.isSamePlaylist(newPlaylist))
     {
      return;
     }

     // they're the same tracks, but the playlists differ
     // find the real index of the current track
     int index=oldPlaylist.getCurrentIndex();
     if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
     {
      // find the track by itemUrl
      AudioItem currentItem=audioService.getCurrentItem();
      if (currentItem != null)
      {
       index=newPlaylist.indexOf(currentItem);
       if (index == -1)
       {
        index=newPlaylist.indexOfUri(currentItem.uri);
       }
      }
      else
      {
       index=-1;
      }
     }

     if (newPlaylist.isValidIndex(index))
     {
      newPlaylist.setCurrentIndex(index);
     }
    }
    newPlaylist.playbackState=audioService.getPlaybackState();
   }

   audioService.setPlaylist(newPlaylist);
   audioService.playerType=3;
  }
 }

 /**
  * Applies results from the playlist manager. LOADED and EXPANDED adopt the manager's playlist
  * with repeat OFF and the current play mode, sync it to the service and redraw. LOADED also saves
  * it and refreshes the controls, and EXPANDED hides the progress item. NOT_LOADED falls back to
  * expanding from resources.
  */
 public class PlaylistManagerReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive(Context context, Intent intent)
  {
   String action=intent.getAction();

   if ("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
   {
    boolean samePlaylist;
    // samePlaylist is computed against the old local playlist before it is replaced; a service
    // with no playlist counts as the same.
    if (audioService == null)
    {
     samePlaylist=false;
    }
    else if (audioService.getPlaylist()!=null && !audioService.getPlaylist().isSamePlaylist(playlist))
    {
     samePlaylist=false;
    }
    else
    {
     samePlaylist=true;
    }

    Playlist.RepeatMode repeatMode=Playlist.RepeatMode.OFF;
    Playlist.PlayMode playlistMode=getPlaylistMode();

    Playlist newPlaylist=Radio165079_PlaylistManager.getCurrentPlaylist();
    if (newPlaylist != null)
    {
     playlist=newPlaylist;
     playlist.repeatMode=repeatMode;
     playlist.playMode=playlistMode;

     updateServicePlaylist(playlist);

     refreshList();

     savePlaylist();

     if (samePlaylist)
     {
      audioService.setPlaylist(playlist);
      audioService.playerType=3;
     }

     updatePlaybackUi();

     if (audioService != null && isCurrentPlaylist() &&
      audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
     {
      if (progressTimer != null)
      {
       progressTimer.stop();
      }
     }
    }
   }
   else if ("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
   {
    reloadPlaylist();
   }
   else if ("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
   {
    boolean samePlaylist;
    if (audioService == null)
    {
     samePlaylist=false;
    }
    else if (audioService.getPlaylist()!=null && !audioService.getPlaylist().isSamePlaylist(playlist))
    {
     samePlaylist=false;
    }
    else
    {
     samePlaylist=true;
    }

    Playlist.RepeatMode repeatMode=Playlist.RepeatMode.OFF;
    Playlist.PlayMode playlistMode=getPlaylistMode();

    Playlist newPlaylist=Radio165079_PlaylistManager.getCurrentPlaylist();
    if (newPlaylist != null)
    {
     playlist=newPlaylist;
     playlist.repeatMode=repeatMode;
     playlist.playMode=playlistMode;

     updateServicePlaylist(playlist);

     refreshList();

     if (samePlaylist)
     {
      audioService.setPlaylist(playlist);
      audioService.playerType=3;
     }
    }

    hideRefreshButton();
   }
   else if ("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
   {
   }
   else if ("com.mivorio.dev531981.app579990.Radio165079.PlaylistManager.broadcast.ERROR".equals(action))
   {
    String stateName=intent.getStringExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS");
    if (stateName != null)
    {
     // valueOf throws for an unknown status name; only ERROR_EXPANDING changes the UI.
     PlaylistStatus status=PlaylistStatus.valueOf(stateName);

     switch (status)
     {
      case ERROR_EXPANDING:
      {
       hideRefreshButton();
      }
      break;

      default:
       break;
     }
    }
   }
  }
 }

 private boolean canWriteSettings()
 {
  // Before Android M there is no per-app write-settings grant to check, so this returns true.
  return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
 }

 private void requestWriteSettingsPermission(final int requestType, final int position)
 {
  // Stores the request as pending and asks the user. OK opens the system screen for this package
  // with request code 50, which onActivityResult handles. Cancel, other buttons or dismissing the
  // dialog clear the pending values.
  pendingType=requestType;
  pendingTrack=position;

  DialogInterface.OnClickListener clickListener=new DialogInterface.OnClickListener()
  {
   @Override
   public void onClick(DialogInterface dialog, int which)
   {
    switch (which)
    {
     case DialogInterface.BUTTON_NEGATIVE:
     {
      pendingType=-1;
      pendingTrack=-1;
     }
     break;

     case DialogInterface.BUTTON_POSITIVE:
     {
      Intent intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
      intent.setData(Uri.parse("package:com.mivorio.dev531981.app579990"));
      startActivityForResult(intent, 50);
     }
     break;

     default:
     {
      pendingType=-1;
      pendingTrack=-1;
     }
     break;
    }
   }
  };

  DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener()
  {
   @Override
   public void onCancel(DialogInterface dialog)
   {
    pendingType=-1;
    pendingTrack=-1;
   }
  };

  showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
 }

 private boolean hasPhoneService()
 {
  // A null TelephonyManager counts as having phone service; otherwise any phone type except NONE
  // counts.
  TelephonyManager telephonyManager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
  return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
 }

 private void showPermissionDialog(final String description, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
 {
  // One click listener serves both buttons and tells them apart by which.
  android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(this)
   .setMessage(description)
   .setPositiveButton(android.R.string.ok, clickListener)
   .setNegativeButton(android.R.string.cancel, clickListener)
   .setOnCancelListener(cancelListener)
  ;

  builder
   .create()
   .show();
 }

 private String getRingtoneTypeName(int type)
 {
  int typeNameId;
  // Maps a RingtoneManager type to its display name; any other type throws
  // IllegalArgumentException.
  switch (type)
  {
   case RingtoneManager.TYPE_RINGTONE:
    typeNameId=R.string.ringtone;
    break;

   case RingtoneManager.TYPE_ALARM:
    typeNameId=R.string.alarm_sound;
    break;

   case RingtoneManager.TYPE_NOTIFICATION:
    typeNameId=R.string.notification_sound;
    break;

   default:
    throw new IllegalArgumentException("Invalid type: "+type);
  }

  return getString(typeNameId);
 }

 private static boolean isExternalStorageMounted()
 {
  return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
 }

 private void setShuffleMode(Playlist.PlayMode mode, String message)
 {
  // Applies the mode to the local and service playlists and stores it under PLAYLIST_MODE. The
  // toast appears only for a non-empty message, and the menu path passes null, so it stays silent.
  if (playlist != null)
  {
   playlist.playMode=mode;
  }

  Playlist servicePlaylist=audioService != null ? audioService.getPlaylist() : null;
  if (servicePlaylist != null)
  {
   servicePlaylist.playMode=mode;
  }

  SharedPreferences prefs=getPrefs();
  if (prefs != null)
  {
   SharedPreferences.Editor editor=prefs.edit();
   if (editor != null)
   {
    editor.putString("PLAYLIST_MODE", mode.name());
    editor.commit();
   }
  }

  if (message != null && message.length()>0)
  {
   showToast(message);
  }
 }

 private void setRepeatMode(Playlist.RepeatMode mode, String message)
 {
  // The service, the local playlist and the REPEAT_MODE preference all receive the mode; a missing
  // service or playlist is skipped.
  if (audioService != null)
  {
   audioService.setRepeatMode(mode);
  }

  if (playlist != null)
  {
   playlist.repeatMode=mode;
  }

  SharedPreferences prefs=getPrefs();
  if (prefs != null)
  {
   SharedPreferences.Editor editor=prefs.edit();
   if (editor != null)
   {
    editor.putString("REPEAT_MODE", mode.name());
    editor.commit();
   }
  }

  if (message != null && message.length()>0)
  {
   showToast(message);
  }
 }


 private void showToast(String msg)
 {
  if (msg != null && msg.length()>0)
  {
   if (toast == null)
   {
    toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
   }

   if (toast != null)
   {
    toast.setText(msg);
    toast.show();
   }
  }
 }

 private void showRefreshButton()
 {
  // When the menu item exists, its action view expands now; otherwise startProgressWhenReady
  // records the request for onCreateOptionsMenu.
  if (refreshMenuItem != null)
  {
   android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
   startProgressWhenReady=false;
  }
  else
  {
   startProgressWhenReady=true;
  }
 }

 private void hideRefreshButton()
 {
  // Also clears a request that has not been replayed yet.
  if (refreshMenuItem != null)
  {
   android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
  }
  startProgressWhenReady=false;
 }


 private void setItemAsSound(int type, int position)
 {
  // Assigns a row as sound type 1 (ringtone), 2 (notification) or 3 (alarm) once
  // WRITE_EXTERNAL_STORAGE is held. Without that permission, the type becomes the permission
  // request code, after a rationale dialog when Android asks for one, and
  // onRequestPermissionsResult finishes the job. With the permission, the sound is assigned at
  // once and the pending values are cleared. Other types assign nothing.
  pendingType=type;
  pendingTrack=position;

  if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
   PackageManager.PERMISSION_GRANTED)
  {
   if (ActivityCompat.shouldShowRequestPermissionRationale(this,
    Manifest.permission.WRITE_EXTERNAL_STORAGE))
   {
    DialogInterface.OnClickListener clickListener=new DialogInterface.OnClickListener()
    {
     @Override
     public void onClick(DialogInterface dialog, int which)
     {
      switch (which)
      {
       case DialogInterface.BUTTON_NEGATIVE:
       {
        pendingType=-1;
        pendingTrack=-1;
       }
       break;

       case DialogInterface.BUTTON_POSITIVE:
       {
        ActivityCompat.requestPermissions(Radio165079.this,
         new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
         pendingType);
       }
       break;

       default:
       {
        pendingType=-1;
        pendingTrack=-1;
       }
       break;
      }
     }
    };

    DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener()
    {
     @Override
     public void onCancel(DialogInterface dialog)
     {
      pendingType=-1;
      pendingTrack=-1;
     }
    };

    showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
   }
   else
   {
    ActivityCompat.requestPermissions(Radio165079.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
   }
  }
  else
  {
   switch (type)
   {
    case 1:
    {
     setItemAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
    }
    break;
    case 2:
    {
     setItemAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
    }
    break;
    case 3:
    {
     setItemAsRingtone(position, RingtoneManager.TYPE_ALARM);
    }
    break;
   }

   pendingType=-1;
   pendingTrack=-1;
  }
 }

 private void setItemAsRingtone(int position, int type)
 {
  // Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
  // item is not a live stream and, for ringtones, that there is phone service; each failure shows
  // a toast. When all checks pass, SetRingtoneService receives the item, the playlist folder and
  // the type.
  if (isExternalStorageMounted())
  {
   if (playlist != null)
   {
    AudioItem item=null;

    if (playlist.isValidIndex(position))
    {
     item=playlist.getItem(position);
    }

    if (item != null)
    {
     if (item.type.isLiveStream())
     {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
     }
     else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
     {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
     }
     else
     {
      Intent intent=new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_TYPE", type);
      startService(intent);
     }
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
  }
  else
  {
   Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }
 }

 private static String getEventName()
 {
  // Returns "radio_event".
  return "Radio".toLowerCase()+"_event";
 }

}
