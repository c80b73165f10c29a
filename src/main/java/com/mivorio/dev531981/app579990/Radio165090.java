/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService for it through
 * start-service intents, then mirrors the service's state from local broadcasts. On create, the
 * playlist is either built from resource arrays or, when the track list is expandable, requested
 * from Radio165090_PlaylistManager, whose load, expand and error broadcasts
 * PlaylistManagerReceiver turns into the shared playlist field and hands on through
 * syncWithService. onStart binds the audio service and registers three receivers, and onStop saves
 * the list, unbinds and unregisters them, so each broadcast handler runs only between those two
 * calls. A row's context menu offers track info, which async tasks fetch into the trackInfo fields
 * and dialog 2 shows, with dialog 3 as the progress dialog. It also offers ringtone, notification
 * and alarm setting through a write-settings, then storage-permission, then SetRingtoneService
 * chain, plus sharing and audio-cache commands.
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so row indices from PlaylistAdapter arrive directly in onItemClick and
 * onCreateContextMenu.
 */
public class Radio165090 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized;
    /**
     * One checker shared by every instance, built in the static block; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker;

    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * bindPending is set whenever bindService is called and cleared in onStop only when
     * serviceBound is true; serviceBound becomes true in onServiceConnected. Together they stop
     * onStart from issuing a second bind while one is outstanding.
     */
    private boolean bindPending;
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean retainingInstance;
    private Toast toast;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    private CacheSyncTask cacheTask;
    private int primaryColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * as "StatusText" and restored in onCreate. The broadcast handlers compare it with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * The item whose track info is being fetched. The context menu sets it before showDialog(3),
     * onPrepareDialog reads it to pick a fetch task, and the callbacks clear it. It is saved as
     * "GettingTrackInfo" so a fetch in progress is restarted after recreation.
     */
    AudioItem pendingItem;
    /**
     * Values shown by the track-info dialog (id 2). They are filled by setStreamTrackInfo or
     * TagInfoCallback and saved and restored across recreation, along with trackInfoScrollY.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY, themeId;
    String trackInfoYear;
    boolean showingTrackInfo;
    /**
     * Uri of the last live stream whose statistics fetch returned null. isNewTrackHtml compares
     * against it, so that stream's info dialog opens without a new fetch.
     */
    volatile String lastBadStatusUrl;
    /**
     * The running track-info task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * The sound request waiting on a permission or settings answer: the code (1 ringtone, 2
     * notification, 3 alarm) and the playlist row index. -1 in both means nothing is pending. They
     * are needed because the permission and activity-result callbacks carry no row index.
     */
    private int pendingRequestCode, pendingRequestType;
    /**
     * playlistExpandable selects the PlaylistManager path. progressWhenReady records that the
     * refresh spinner was asked for before the menu item existed. needRefreshAction keeps the
     * refresh item in the menu. startPlayback asks for track 0 to be played once, after the
     * service and the list are both ready.
     */
    private boolean playlistExpandable, progressWhenReady, needRefreshAction, startPlayback;
    private MenuItem refreshItem;
    /**
     * Gate both the context-menu entries and the handling of their selections. All start false in
     * the constructor.
     */
    private boolean ringtoneAllowed, notificationAllowed, alarmAllowed, shareAllowed, shareActionEnabled;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Visibility the next blink tick applies to the elapsed-time view; it flips on every tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity. It is used to run dialog changes after the current callback returns.
     */
    private final Handler handler;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private int displayRotation;
    /**
     * Row index from the "AutoPlayTrack" launch extra, or -1. It is consumed once by refreshList
     * or onServiceConnected, whichever runs with both the playlist and the service available.
     */
    private int autoPlayTrack;
    private ActivityTask ongoingTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Tint applied by applyToolbarTheme to the play, pause and stop icons and to the title and
     * time texts.
     */
    private int primaryColorValue, secondaryColorValue;

    static {
       initialized = true;
       parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Sets the -1 sentinels that mean "unset": no theme index, no pending permission request, no
     * rotation and no auto-play track. Colours start at the same default until applyToolbarTheme
     * replaces them.
     */
    public Radio165090() {
       super();
       themeId = -1;
       pendingRequestCode = -1;
       pendingRequestType = -1;
       playerType = PlayerType.STREAM;
       toast = null;
       primaryColorValue = -536870913;
       secondaryColorValue = -536870913;
       serviceBound = false;
       bindPending = false;
       ringtoneAllowed = false;
       notificationAllowed = false;
       alarmAllowed = false;
       shareAllowed = false;
       shareActionEnabled = false;
       blinkVisible = false;
       handler = new Handler();
       displayRotation = -1;
       autoPlayTrack = -1;
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if(!"com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_SET".equals(action)) {
             "com.mivorio.dev531981.app579990.SetRingtoneService.ERROR".equals(action);
          }
       }
    }

    /**
     * Applies PlaylistManager results to the screen: loaded and expanded lists replace the
     * playlist field, a failed load triggers an expansion, and an expansion error hides the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

       @Override
       public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          boolean updateService = true;

          if ("com.mivorio.dev531981.app579990.Radio165090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
             // The new list is pushed to the service only when a service exists and it either has
             // no list or holds the same playlist. Otherwise a service playing another list keeps
             // it.
             if(audioService == null
                || audioService.getPlaylist() != null
                && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                 updateService = false;
             }

             // Repeat is reset to OFF on every load. getPlaylistMode runs before the field is
             // replaced, so the play mode is carried over from the previous list, else from the
             // service, else SEQUENTIAL.
             Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
             Playlist.PlayMode playMode = getPlaylistMode();
             Playlist loaded = Radio165090_PlaylistManager.getCurrentPlaylist();
             if(loaded != null) {
                 playlist = loaded;
                 playlist.repeatMode = repeatMode;
                 playlist.playMode = playMode;
                 // syncWithService runs after the field is replaced, so its isEqualTo check
                 // compares the service's list with the new one. It carries the service's current
                 // track and state over before the adapter redraws.
                 syncWithService(playlist);
                 refreshList();
                 // Writes the loaded list straight back through the manager's SAVE action.
                 savePlaylist();
                 if(updateService) {
                     audioService.setPlaylist(playlist);
                     audioService.playerType = 3;
                 }
                 syncPlaybackUi();
                 // A list paused in the service shows its elapsed time steadily rather than
                 // blinking.
                 if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                     stopBlink();
                 }
             }
             return;
          }
          if ("com.mivorio.dev531981.app579990.Radio165090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
             // No saved list was usable, so the list is rebuilt from the resource arrays through
             // the manager.
             expandPlaylist();
             return;
          }
          // Handled like a load, except that the expand intent already asked the manager to save,
          // the playback UI is not re-synced, and the refresh spinner is hidden at the end.
          if ("com.mivorio.dev531981.app579990.Radio165090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
             if(audioService == null
                || audioService.getPlaylist() != null
                && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                 updateService = false;
             }

             Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
             Playlist.PlayMode playMode = getPlaylistMode();
             Playlist expandedList = Radio165090_PlaylistManager.getCurrentPlaylist();
             if(expandedList != null) {
                 playlist = expandedList;
                 playlist.repeatMode = repeatMode;
                 playlist.playMode = playMode;
                 syncWithService(playlist);
                 refreshList();
                 if(updateService) {
                     audioService.setPlaylist(playlist);
                     audioService.playerType = 3;
                 }
             }
             hideRefreshAction();
             return;
          }
          // An action cannot equal both names, so this holds exactly for the ERROR action;
          // PLAYLIST_SAVED falls through with nothing done.
          if (!"com.mivorio.dev531981.app579990.Radio165090.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                  && "com.mivorio.dev531981.app579990.Radio165090.PlaylistManager.broadcast.ERROR".equals(action)) {
             String status = intent.getStringExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS");
             if(status != null) {
                 // The STATUS extra must be a PlaylistStatus name; valueOf throws for an unknown
                 // one. Only ERROR_EXPANDING has an effect, and it hides the spinner.
                 PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                 switch(playlistStatus) {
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
     * Mirrors audio-service broadcasts (state, position, now-playing text and errors) on the
     * controls, but only while the service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
             String action = intent.getAction();
             // Broadcasts about another playlist are dropped entirely, errors included, so they
             // never overwrite this screen's title or time.
             if(!Radio165090.this.isPlayingThisPlaylist()) {
               return;
             }
             if("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED".equals(action)) {
                 String stateString = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.STATE");
                 intent.getIntExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 0);
                 // The STATE extra must hold a PlaybackState name; valueOf throws for a missing or
                 // unknown one.
                 switch(AudioService.PlaybackState.valueOf(stateString)) {
                     // Preparing shows the pause button, starts the time blinking and zeroes the
                     // seek bar and time before any position arrives.
                     case Preparing:
                         if (audioService != null) {
                             setTrackTitle(audioService.getNowPlayingText());
                         }
                         updatePlayControls(true);
                         startBlink();
                         if (seekBar != null) {
                             seekBar.setProgress(0);
                         }
                         setTimeText("0:00");
                         break;
                     // On stop, the title is blanked unless it already reads no_track. The blink
                     // is restarted, so the reset 0:00 flashes.
                     case Stopped:
                         resetProgress();
                         updatePlayControls(false);
                         startBlink();
                         if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                             setTrackTitle("");
                         }
                         break;
                     // syncPlaybackUi rewrites the time and schedules progressUpdater while the
                     // service is playing.
                     case Playing:
                         syncPlaybackUi();
                         updatePlayControls(true);
                         startBlink();
                         break;
                     case Paused:
                         updatePlayControls(false);
                         stopBlink();
                         break;
                     default:
                         break;
                 }

                 // Every state change redraws all rows so the adapter can reflect the new state;
                 // recyclerView must already exist.
                 RecyclerView.Adapter adapter = recyclerView.getAdapter();
                 if(adapter != null) {
                     adapter.notifyDataSetChanged();
                 }
                 return;
             }
             if("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED".equals(action)) {
                 // seekBar is nulled in onStop and looked up again only by resetProgress, so it
                 // may be missing. The time text is updated either way.
                 if(seekBar != null) {
                     int seekPos = intent.getIntExtra("com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
                     seekBar.setProgress(seekPos);
                     setTimeText(TimeFormatter.format(seekPos));
                     return;
                 }
                 int seekPos = intent.getIntExtra("com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
                 setTimeText(TimeFormatter.format(seekPos));
                 return;
             }
             if("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                 String currentText = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.NOW_PLAYING_TEXT");
                 // An empty or missing text becomes the no_track string. A non-empty text is
                 // blanked while the service is stopped and the title is not already no_track. For
                 // example, "Station X" arriving after a stop shows "".
                 if(currentText != null && currentText.length() != 0) {
                     if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                             && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                         currentText = "";
                     }
                 } else {
                     currentText = getString(R.string.no_track);
                 }
                 setTrackTitle(currentText);
                 return;
             }
             // True exactly for ERROR; TRACK_CHANGED broadcasts are accepted by the filter but
             // change nothing here. A missing message leaves the title as it was.
             if(!"com.mivorio.dev531981.app579990.broadcast.TRACK_CHANGED".equals(action)
                     && "com.mivorio.dev531981.app579990.broadcast.ERROR".equals(action)) {
                 String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.ERROR_MESSAGE");
                 if(errorMessage != null) {
                     setTrackTitle(errorMessage);
                 }
             }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
          // Cache events need no UI update here.
        }
    }

    /**
     * Connects the activity to AudioService, reconciles the playlist with the one the service
     * holds, and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
       @Override
       public final void onServiceConnected(ComponentName name, IBinder service) {
          // The binder must be a ServiceBinder; any other binder type fails this cast.
          Radio165090.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
          Radio165090.this.serviceBound = true;
          Radio165090.this.syncPlaybackUi();
          if(Radio165090.this.audioService != null && Radio165090.this.isPlayingThisPlaylist() && Radio165090.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
             Radio165090.this.stopBlink();
          }

          // If the service already holds this same playlist with tracks, the activity adopts the
          // service's object so both share its current index and state, and the adapter is pointed
          // at it. If the service holds no list or an empty one, it is given ours. A non-empty
          // list from another playlist is left alone.
          if(Radio165090.this.playlist != null && Radio165090.this.audioService != null) {
              Playlist servicePlaylist = Radio165090.this.audioService.getPlaylist();
              if(servicePlaylist != null && servicePlaylist.size() != 0) {
                 if(Radio165090.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Radio165090.this.playlist = servicePlaylist;
                    Radio165090.this.audioService.playerType = 3;
                    Radio165090.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)Radio165090.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                 }
              } else {
                 Radio165090.this.audioService.setPlaylist(Radio165090.this.playlist);
                 Radio165090.this.audioService.playerType = 3;
                 Radio165090.this.audioService.setAutoPlay(false);
              }

              // A track requested through the AutoPlayTrack extra takes precedence over the plain
              // start-playback flag. Both are cleared so playback is not started again on a later
              // connection. As in refreshList, a track starts only when the service is stopped, or
              // paused on another playlist.
              boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !Radio165090.this.playlist.isSamePlaylist(audioService.getPlaylist());
              if(Radio165090.this.autoPlayTrack >= 0) {
                 if(canAutoPlay) {
                    Radio165090.this.playTrack(Radio165090.this.autoPlayTrack);
                 }
                 Radio165090.this.autoPlayTrack = -1;
                 Radio165090.this.startPlayback = false;
                 return;
              }
              if(Radio165090.this.startPlayback) {
                 if(canAutoPlay) {
                    Radio165090.this.playTrack(0);
                 }
                 Radio165090.this.startPlayback = false;
              }
           }

       }

       // Clears only serviceBound; the audioService reference and bindPending are left as they
       // are.
       @Override
       public final void onServiceDisconnected(ComponentName name) {
          Radio165090.this.serviceBound = false;
       }
    };
    /**
     * Connection for AudioCacheService. On connect it sets the cache file and starts the loader
     * with the activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
       @Override
       public final void onServiceConnected(ComponentName name, IBinder service) {
          Radio165090.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
          Radio165090.this.cacheBound = true;
          Radio165090.this.audioCacheService.setCacheFile("audio_cache.dat");
          Radio165090.this.audioCacheService.startLoaderIfAvailable("Radio165090_cache.dat");
       }

       @Override
       public final void onServiceDisconnected(ComponentName name) {
          Radio165090.this.cacheBound = false;
          Radio165090.this.ongoingTask = null;
       }
    };

    /**
     * Builds the share and now-playing text for an item. A title gains " (artist, album, year)"
     * from whichever of those are non-empty, and remote items get their uri appended. With no
     * title, the uri alone is used. For example, title "Song", artist "A", year "1999" and no
     * album give "Song (A, 1999)". The result is always passed through the listening_to format,
     * even when empty.
     */
    private String getNowPlayingLabel(AudioItem item) {
       String label = "";
       if(item != null) {
          String title = item.title;

          if(title != null && title.length() > 0) {
             String artist = item.artist;
             String album = item.album;
             String year = item.year;

             boolean hasArtist;
             if(artist != null && artist.length() > 0) {
                hasArtist = true;
             } else {
                hasArtist = false;
             }

             boolean hasAlbum;
             if(album != null && album.length() > 0) {
                hasAlbum = true;
             } else {
                hasAlbum = false;
             }

             boolean hasYear;
             if(year != null && year.length() > 0) {
                hasYear = true;
             } else {
                hasYear = false;
             }

             // The parts are joined with ", " in the fixed order artist, album, year, skipping the
             // empty ones. With only an album and a year, the result is "Title (Album, Year)".
             if(hasArtist || hasAlbum || hasYear) {
                String displayName = "";
                if(hasArtist) {
                   displayName += artist;
                   if(hasAlbum) {
                      displayName = displayName + ", " + album;
                   }

                   if(hasYear) {
                      displayName = displayName + ", " + year;
                   }
                } else if(hasAlbum) {
                   displayName += album;
                   if(hasYear) {
                      displayName = displayName + ", " + year;
                   }
                } else if(hasYear) {
                   displayName += year;
                }

                title += " (";
                title += displayName;
                title += ")";
             }

             // Runs only when a title exists; the uri is separated from it by one space.
             if(item.isRemote()) {
                if(title.length() > 0) {
                   title += " ";
                }

                title += item.uri;
             }

             label = title;
          } else {
             String uri = item.uri;
             if(uri != null && uri.length() > 0) {
                label = item.uri;
             }
          }
       }

       return this.getString(R.string.listening_to, label);
    }

    /**
     * Storage step of the sound-setting chain. It stores the request so the permission callback
     * knows the row, and applies the sound at once when the storage write permission is already
     * granted.
     */
    private void requestPermissionAndSet(int requestCode, int itemIndex) {
       this.pendingRequestCode = requestCode;
       this.pendingRequestType = itemIndex;
       // Without the grant this goes through the permission request, and the result arrives in
       // onRequestPermissionsResult.
       if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
          // When the platform says a rationale should be shown, a confirm dialog explains the
          // request first, and only OK goes on to the system request.
          if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
             this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                   switch(which) {
                      // Any answer other than positive abandons the pending request.
                      case DialogInterface.BUTTON_POSITIVE:
                         ActivityCompat.requestPermissions(Radio165090.this,
                                 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio165090.this.pendingRequestCode);
                         return;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                         Radio165090.this.pendingRequestCode = -1;
                         Radio165090.this.pendingRequestType = -1;
                         return;
                   }
                }
             }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                   Radio165090.this.pendingRequestCode = -1;
                   Radio165090.this.pendingRequestType = -1;
                }
             });
             return;
          }
          ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
          return;
       }
       // Maps the request code to the RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
       // Other codes do nothing but still clear the pending pair.
       switch(requestCode) {
          case 1:
             this.setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
             break;
          case 2:
             this.setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
             break;
          case 3:
             this.setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
             break;
          default:
             break;
       }
       this.pendingRequestCode = -1;
       this.pendingRequestType = -1;
    }

    /**
     * Settings step of the chain, used when the app may not write system settings. OK opens the
     * platform's write-settings screen for this package with request code 50, which
     * onActivityResult matches to resume at the storage step. Cancel or dismiss clears the pending
     * request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int itemIndex) {
       this.pendingRequestCode = requestCode;
       this.pendingRequestType = itemIndex;
       this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
             switch(which) {
                case DialogInterface.BUTTON_POSITIVE: {
                   Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                   intent.setData(Uri.parse("package:com.mivorio.dev531981.app579990"));
                   Radio165090.this.startActivityForResult(intent, 50);
                   return;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                   Radio165090.this.pendingRequestCode = -1;
                   Radio165090.this.pendingRequestType = -1;
                   return;
             }
          }
       }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
             Radio165090.this.pendingRequestCode = -1;
             Radio165090.this.pendingRequestType = -1;
          }
       });
    }

    /**
     * Checks, in order: external storage mounted, a playlist exists, the row index is valid, the
     * item is not a live stream, and telephony is present for a phone ringtone. Each failure shows
     * its own toast. On success SetRingtoneService is started with the item, the playlist folder
     * and the type, and does the actual setting.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
       if(hasExternalStorage()) {
          if(this.playlist != null) {
             AudioItem item;
             if(this.playlist.isValidIndex(itemIndex)) {
                item = this.playlist.getItem(itemIndex);
             } else {
                item = null;
             }
             if(item != null) {
                if(item.type.isLiveStream()) {
                   Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                   return;
                }
                // A phone ringtone is refused on devices without telephony.
                if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                   Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                   return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
                return;
             }
             Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
             return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
       }
       Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the display name of a RingtoneManager type for the error toasts; only the alarm,
     * ringtone and notification types are accepted.
     */
    private String getRingtoneTypeName(int ringtoneType) {
       int resId;
       if(ringtoneType != RingtoneManager.TYPE_ALARM) {
          switch(ringtoneType) {
             case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
             case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
             default:
                // Any other type throws.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
          }
       } else {
          resId = R.string.alarm_sound;
       }
       return this.getString(resId);
    }

    /**
     * Stores the mode on the local list and on the service's list, so the next advance uses it in
     * both, then persists it as PLAYLIST_MODE. commit writes synchronously. An empty or null
     * message shows no toast.
     */
    private void setPlaybackMode(Playlist.PlayMode playMode, String message) {
       if(this.playlist != null) {
          this.playlist.playMode = playMode;
       }
       Playlist servicePlaylist;
       if(this.audioService != null) {
          servicePlaylist = this.audioService.getPlaylist();
       } else {
          servicePlaylist = null;
       }
       if(servicePlaylist != null) {
          servicePlaylist.playMode = playMode;
       }
       SharedPreferences prefs = this.getPrefs();
       if(prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();
          if(editor != null) {
             editor.putString("PLAYLIST_MODE", playMode.name());
             editor.commit();
          }
       }
       if(message != null && message.length() > 0) {
          this.showToast(message);
       }
    }

    /**
     * Sends the mode to the service through setRepeatMode and to the local list, then persists it
     * as REPEAT_MODE. Loaded and expanded lists are reset to OFF by PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
       if(this.audioService != null) {
          this.audioService.setRepeatMode(repeatMode);
       }
       if(this.playlist != null) {
          this.playlist.repeatMode = repeatMode;
       }
       SharedPreferences prefs = this.getPrefs();
       if(prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();
          if(editor != null) {
             editor.putString("REPEAT_MODE", repeatMode.name());
             editor.commit();
          }
       }
       if(message != null && message.length() > 0) {
          this.showToast(message);
       }
    }

    /**
     * One Toast is created lazily and reused, so repeated taps replace its text instead of queuing
     * new toasts.
     */
    private void showToast(String message) {
       if(message != null && message.length() > 0) {
          if(this.toast == null) {
             this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
          }
          if(this.toast != null) {
             this.toast.setText(message);
             this.toast.show();
          }
       }
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the path the
     * service maps it to exists on disk.
     */
    private boolean hasCachedFile(String path) {
       return this.audioCacheService != null && path != null && path.length() > 0
               && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track and state.
    private void syncWithService(Playlist newPlaylist) {
       if(this.audioService != null && newPlaylist != null) {
          Playlist current = this.audioService.getPlaylist();
          if(current != null) {
             Playlist.ensureInitialized();
             // The carry-over runs only when the service's list differs from this.playlist. If the
             // service's list is not the same playlist as the new one, nothing is handed over.
             // Otherwise the service's current track is found in the new list: by its old index
             // while that index still holds the playing item, else by the item, else by its uri.
             if(!current.isEqualTo(this.playlist)) {
                if(!current.isSamePlaylist(newPlaylist)) {
                   return;
                }
                int index = current.getCurrentIndex();
                // Example: the service played index 4, but the new list has that item at index 6.
                // The stored index no longer matches, indexOf finds 6, and the new list's cursor
                // is set to 6.
                if(index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                   AudioItem item = this.audioService.getCurrentItem();
                   if(item != null) {
                      index = newPlaylist.indexOf(item);
                      if(index == -1) {
                         index = newPlaylist.indexOfUri(item.uri);
                      }
                   } else {
                      index = -1;
                   }
                }
                if(newPlaylist.isValidIndex(index)) {
                   newPlaylist.setCurrentIndex(index);
                }
             }
             // The new list takes the service's playback state even when no track position was
             // carried over.
             newPlaylist.playbackState = this.audioService.getPlaybackState();
          }
          this.audioService.setPlaylist(newPlaylist);
          this.audioService.playerType = 3;
       }
    }

    /**
     * Needs both the timer and the time view; the view is made visible at once so blinking starts
     * from a shown state.
     */
    private void startBlink() {
       if(this.blinkTimer != null && this.timeCurrentView != null) {
          this.blinkTimer.start();
          this.timeCurrentView.setVisibility(View.VISIBLE);
       }
    }

    private void stopBlink() {
       if(this.blinkTimer != null) {
          this.blinkTimer.stop();
       }
    }

    /**
     * Looks the seek bar up again when onStop has cleared it, then zeroes it and the time text.
     */
    private void resetProgress() {
       if(this.seekBar == null) {
          this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
       }
       if(this.seekBar != null) {
          this.seekBar.setProgress(0);
       }
       this.setTimeText("0:00");
    }

    /**
     * -1 means "no colour given": the primary colour is then read from the toolbar theme. If that
     * theme is unset, the previous primaryColorValue stays. The secondary colour is the theme's
     * secondary text colour, falling back to the primary one.
     */
    private void applyToolbarTheme(int color) {
       if(color == -1) {
          int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
          if(toolbarTheme != 0) {
             color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
             this.primaryColorValue = color;
          }
       } else {
          this.primaryColorValue = color;
       }
       this.secondaryColorValue = this.primaryColorValue;
       int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
       if(toolbarTheme != 0) {
          this.secondaryColorValue = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.primaryColorValue);
       }
       // All five views are looked up on each call, so a missing view is skipped rather than
       // failing.
       ImageView playView = (ImageView)this.findViewById(R.id.play);
       if(playView != null) {
          playView.setColorFilter(this.primaryColorValue, PorterDuff.Mode.SRC_IN);
       }
       ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
       if(pauseView != null) {
          pauseView.setColorFilter(this.primaryColorValue, PorterDuff.Mode.SRC_IN);
       }
       TextView titleView = (TextView)this.findViewById(R.id.track_title);
       if(titleView != null) {
          titleView.setTextColor(this.primaryColorValue);
       }
       TextView timeView = (TextView)this.findViewById(R.id.time_current);
       if(timeView != null) {
          timeView.setTextColor(this.primaryColorValue);
       }
       ImageView stopView = (ImageView)this.findViewById(R.id.stop);
       if(stopView != null) {
          stopView.setColorFilter(this.primaryColorValue, PorterDuff.Mode.SRC_IN);
       }
    }

    /**
     * Negative positions, such as the -1 RecyclerView reports for a row no longer in the adapter,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
       if(position < 0) {
          return;
       }

       this.playTrack(position);
       getEventName();
       this.getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
       return this.getString(R.string.Radio165090_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
       return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
       return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
       return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
       return false;
    }

    /**
     * Delegates to the shared static checker with the key "material".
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
     * Request 50 comes back from the write-settings screen. If writing is now allowed and a
     * request is pending, the chain continues at the storage step. Otherwise the pending pair is
     * cleared. super runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
       if(requestCode == 50) {
          if(this.canWriteSettings()) {
             if(this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                this.requestPermissionAndSet(this.pendingRequestCode, this.pendingRequestType);
             }
          } else {
             this.pendingRequestCode = -1;
             this.pendingRequestType = -1;
          }
       }

       super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
       super.onBackPressed();
    }

    /**
     * Play, pause and stop send intents to the bound service and do nothing before it connects.
     * Previous and next let the service move when it plays this list; otherwise they move only the
     * local cursor and redraw. The shuffle and repeat indicators toggle modes with a toast.
     */
    @Override
    public void onClick(View view) {
       if(view != null) {
          int id = view.getId();
          Intent intent;
          if(id == R.id.play) {
             if(this.audioService != null) {
                 // The list is handed over before each play, so the service plays this playlist
                 // even if it held another one. The index is the local cursor, or 0 with no
                 // playlist.
                 this.audioService.setPlaylist(this.playlist);
                 this.audioService.playerType = 3;
                 intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                 intent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                 intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
                 this.startService(intent);
                 getEventName();
                 this.getActivityTitleForAnalytics();
                 return;
             }
          } else if(id == R.id.pause) {
             if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return;
             }
          } else if(id == R.id.stop) {
             if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return;
             }
          } else if(id == R.id.prev) {
             if(this.isPlayingThisPlaylist()) {
                 this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                 return;
             } else if(this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                   adapter.notifyDataSetChanged();
                }
                return;
             } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
             }
          } else if(id == R.id.next) {
             if(this.isPlayingThisPlaylist()) {
                 this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                 return;
             } else if(this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                   adapter.notifyDataSetChanged();
                }
                return;
             } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
             }
          } else if(id == R.id.indicator_shuffle) {
             // Any mode other than SEQUENTIAL counts as shuffle on, so a tap always leads to
             // SEQUENTIAL or SHUFFLE.
             if(this.getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL) {
                this.setPlaybackMode(Playlist.PlayMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
             } else {
                this.setPlaybackMode(Playlist.PlayMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
             }
          } else if(id == R.id.indicator_repeat) {
             // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the current mode
             // counts as OFF, so a tap selects ONE_TRACK and only the service and the preferences
             // get it.
             Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
             switch(repeatMode) {
                case OFF:
                   this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                   break;
                case ONE_TRACK:
                   this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                   return;
                case ALL_TRACKS:
                   this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                   break;
                default:
                   break;
             }
          }
       }

    }

    /**
     * id is the row index. Each entry reuses it as its item id, and the group id tells
     * onContextItemSelected which action it is: 6 track info, 1 ringtone (only with telephony), 2
     * notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int id) {
       if(this.playlist != null && this.playlist.isValidIndex(id)) {
          AudioItem item = this.playlist.getItem(id);
          if(item != null) {
             menu.setHeaderTitle(item.title);
             menu.add(6, id, 0, R.string.audio_context_menu_track_info);
          } else {
             menu.setHeaderTitle(R.string.audio_context_menu_title);
          }

          if(this.ringtoneAllowed && this.hasTelephony()) {
             menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
          }

          if(this.notificationAllowed) {
             menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
          }

          if(this.alarmAllowed) {
             menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
          }

          if(this.shareAllowed) {
             menu.add(4, id, 0, R.string.audio_context_menu_share);
          }
       }
    }

    /**
     * The item id carries the row index, and -1 goes to super. Groups 1–3 start the sound-setting
     * chain: the settings step first if the app may not write settings, then storage permission,
     * then setRingtone. Group 6 opens the progress dialog that starts a track-info fetch. Groups
     * 11–19 are playback and cache commands for the row. Handled groups return true even when a
     * guard stopped them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if(itemId != -1) {
         int groupId = item.getGroupId();
         if(groupId != 6) {
            Intent intent = null;
            switch(groupId) {
               case 1:
                  if(this.ringtoneAllowed) {
                     if(this.canWriteSettings()) {
                        this.requestPermissionAndSet(1, itemId);
                        break;
                     }
                     this.requestWriteSettingsAndSet(1, itemId);
                  }
                  break;
               case 2:
                  if(this.notificationAllowed) {
                     if(this.canWriteSettings()) {
                        this.requestPermissionAndSet(2, itemId);
                        break;
                     }
                     this.requestWriteSettingsAndSet(2, itemId);
                  }
                  break;
               case 3:
                  if(this.alarmAllowed) {
                     if(this.canWriteSettings()) {
                        this.requestPermissionAndSet(3, itemId);
                        break;
                     }
                     this.requestWriteSettingsAndSet(3, itemId);
                  }
                  break;
               case 4:
                  if(this.shareAllowed) {
                     if(this.playlist != null) {
                        // The share text is the row's now-playing label, falling back to
                        // listening_to with the app name.
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if(audioItem != null) {
                            String nowPlaying = this.getNowPlayingLabel(audioItem);
                            String shareText = nowPlaying.length() == 0
                                    ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId)) : nowPlaying;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                     } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     }

                     if(intent != null) {
                         this.startActivity(intent);
                     }
                  }
                  break;
               // Download-then-play. A play intent for this row and list is wrapped in a
               // PendingIntent and given to the cache download as its auto-play action. It nests a
               // second PendingIntent that loads the saved playlist file.
               case 11:
                  if(this.playlist != null) {
                     AudioItem audioItem = this.playlist.getItem(itemId);
                     if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Distinct request codes from RequestCodes.next keep the system from
                        // treating the two PendingIntents as one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev531981.app579990.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null) {
                           playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_MANAGER_PREFIX", Radio165090_PlaylistManager.getActionPrefix());
                        if(itemTitle != null && !itemTitle.isEmpty()) {
                           playIntent.putExtra("com.mivorio.dev531981.app579990.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Radio165090_PlaylistManager.createLoadIntent(this, "Radio165090_playlist.json");
                        playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent != null) {
                           // A connected cache service is called directly; otherwise the same
                           // request goes out as a DOWNLOAD start intent with the auto-play
                           // extras.
                           if(this.audioCacheService != null) {
                              this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                           } else {
                              Intent downloadIntent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                              downloadIntent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
                              downloadIntent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", true);
                              downloadIntent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY_INTENT", playPendingIntent);
                              this.startService(downloadIntent);
                           }
                           getEventName();
                           this.getActivityTitleForAnalytics();
                        } else {
                           Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                     }
                  }
                  break;
               // Download only, for downloadable non-live items, either through the connected
               // cache service or a DOWNLOAD intent with AUTOPLAY false.
               case 12:
                  if(this.playlist != null) {
                     AudioItem audioItem = this.playlist.getItem(itemId);
                     if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if(this.audioCacheService == null) {
                           Intent downloadIntent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
                           downloadIntent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", false);
                           this.startService(downloadIntent);
                        } else {
                           this.audioCacheService.downloadFile(audioItem.uri);
                        }
                     }
                  }
                  break;
               case 13:
                  if(this.playlist != null && this.audioCacheService != null) {
                     AudioItem audioItem = this.playlist.getItem(itemId);
                     if(audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                     }
                  }
                  break;
               case 14:
               case 15:
                  this.playTrack(itemId);
                  getEventName();
                  this.getActivityTitleForAnalytics();
                  break;
               // Pause and stop act only when the service plays this list and the row is its
               // current track.
               case 16:
                  if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                     this.audioService.playerType = 3;
                     this.audioService.setAutoPlay(false);
                     this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                  }
                  break;
               case 17:
                  if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                     this.audioService.playerType = 3;
                     this.audioService.setAutoPlay(false);
                     this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                  }
                  break;
               // Resets the row's stored progress to 0, stopping playback first if the row is the
               // track playing. Rows are redrawn only when something changed.
               case 18:
                  if(this.audioService != null && this.playlist != null) {
                     boolean changed = false;
                     if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if(this.audioCacheService != null) {
                           this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                     } else if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                     }
                     if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                           adapter.notifyDataSetChanged();
                        }
                     }
                  }
                  break;
               // Deletes the row's cached file through the cache service, or through a DELETE
               // intent when it is not connected.
               case 19:
                  if(this.playlist != null) {
                     AudioItem audioItem = this.playlist.getItem(itemId);
                     if(audioItem != null) {
                        if(this.audioCacheService == null) {
                           Intent deleteIntent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                           deleteIntent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
                           this.startService(deleteIntent);
                        } else {
                           this.audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                     }
                  }
                  break;
               default:
                  return super.onContextItemSelected(item);
            }
         } else if(this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(itemId);
            if(audioItem != null) {
               // The item is kept so onPrepareDialog(3) knows what to fetch and so it survives
               // recreation.
               this.pendingItem = audioItem;
               this.showDialog(3);
            }
         }
         return true;
      }
      return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       // Local broadcasts are used for every receiver registered in onStart.
       this.broadcastManager = LocalBroadcastManager.getInstance(this);
       this.setToolbarTitle(R.string.Radio165090_activity_title);
       // Swaps the controls stub for radio_controls; if inflation yields nothing, the stub is
       // hidden.
       ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
       if(controlsStub != null) {
          controlsStub.setLayoutResource(R.layout.radio_controls);
          // NO_ID lets the inflated layout keep its own id. onToolbarSwatchReady looks
          // it up as R.id.music_controls.
          controlsStub.setInflatedId(View.NO_ID);
          if(controlsStub.inflate() == null) {
             controlsStub.setVisibility(View.GONE);
          }
       }

       // The buttons are cached in fields, and the same lazy lookups are repeated by
       // updatePlayControls.
       if(this.playButton == null) {
          this.playButton = (ImageButton)findViewById(R.id.play);
       }

       if(this.playButton != null) {
          this.playButton.setOnClickListener(this);
       }

       if(this.pauseButton == null) {
          this.pauseButton = (ImageButton)findViewById(R.id.pause);
       }

       if(this.pauseButton != null) {
          this.pauseButton.setOnClickListener(this);
       }

       if(this.stopButton == null) {
          this.stopButton = (ImageButton)findViewById(R.id.stop);
       }

       if(this.stopButton != null) {
          this.stopButton.setOnClickListener(this);
       }

       this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
       this.recyclerView.setHasFixedSize(true);
       this.layoutManager = new LinearLayoutManager(this);
       this.recyclerView.setLayoutManager(this.layoutManager);
       // Kept across calls once set; -1 means not yet read from AppUtils.
       if(this.themeId == -1) {
          this.themeId = AppUtils.getAppIndex(this);
       }

       boolean needReloadArtist = false;
       // Restores the dialog and spinner state saved by onSaveInstanceState. needReloadArtist is
       // true when track info was showing or being fetched, which also changes the load's max age
       // below.
       if(savedInstanceState != null) {
          boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
          this.showingTrackInfo = showingTrackInfo;
          needReloadArtist = showingTrackInfo;
          this.lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
          this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
          if(this.pendingItem != null) {
             needReloadArtist = true;
          }

          this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
          this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
          this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
          this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
          this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
          this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
          this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
          this.statusText = savedInstanceState.getString("StatusText");
          if(this.statusText != null) {
             this.setTrackTitle(this.statusText);
          }

          this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
          this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
          this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
       }

       boolean fromNotification = false;
       Intent intent = this.getIntent();
       if(intent != null) {
          this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
          fromNotification = intent.getBooleanExtra("fromNotification", false);
       }

       // Auto-start applies only to a fresh launch that did not come from the notification.
       this.startPlayback = savedInstanceState == null && !fromNotification;
       // While the manager is not busy, an expandable list is requested from it and arrives later
       // as a broadcast, and a fixed list is built here at once. While the manager is busy, no
       // request is sent: the flags are recomputed on a fresh start, and the spinner is shown if
       // it is expanding.
       if(!Radio165090_PlaylistManager.isLoadingOrExpanding(this)) {
          this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio165090_track_types, R.array.Radio165090_track_files);
          if(this.playlistExpandable) {
             this.needRefreshAction = true;
             // The max age is 86400000 ms, one day, unless track-info state was restored, in which
             // case 0 is passed.
             this.loadPlaylist(!this.showingTrackInfo && !needReloadArtist ? 86400000L : 0L);
          } else {
             Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
             playlistBuilder.folder = "Radio165090/radio_playlist_6";
             playlistBuilder = playlistBuilder.fromResources(this, R.array.Radio165090_track_files, R.array.Radio165090_track_titles, R.array.Radio165090_track_descriptions, R.array.Radio165090_track_types);
             playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
             playlistBuilder.playMode = this.getPlaylistMode();
             playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
             // The id is the class name, the same id expandPlaylist gives its list.
             playlistBuilder.id = this.getClass().getName();
             this.playlist = playlistBuilder.build();
             this.refreshList();
          }
       } else {
          if(savedInstanceState == null) {
             this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio165090_track_types, R.array.Radio165090_track_files);
             this.needRefreshAction = this.playlistExpandable;
          }

          if(Radio165090_PlaylistManager.isExpanding(this)) {
             this.showRefreshAction();
          }
       }

       // The volume keys change media volume on this screen.
       this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
       AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
       Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
       if(display != null) {
          this.displayRotation = display.getRotation();
       }

       // -1 means no colour is given, so the primary tint is read from the toolbar theme.
       this.applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info, and closing it by OK or by cancel clears showingTrackInfo. Dialog
     * 3 is the indeterminate progress shown while info is fetched. Cancelling it stops the task
     * and removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
       Dialog dialog;
       switch(id) {
          case 2:
             this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
             dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                   Radio165090.this.showingTrackInfo = false;
                }
             }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                   Radio165090.this.showingTrackInfo = false;
                }
             }).create();
             break;
          case 3:
             ProgressDialog dlg = new ProgressDialog(this);
             dlg.setMessage(this.getString(R.string.getting_track_info));
             dlg.setIndeterminate(true);
             dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                   if(Radio165090.this.metadataTask != null) {
                      Radio165090.this.metadataTask.cancel(true);
                      Radio165090.this.metadataTask = null;
                      Radio165090.this.pendingItem = null;
                      Radio165090.this.removeDialog(3);
                   }

                }
             });
             return dlg;
          default:
             dialog = super.onCreateDialog(id);
       }

       return dialog;
    }

    /**
     * The share item is pinned to the toolbar with an icon or removed. The refresh item is kept
     * only when needRefreshAction is set. A spinner requested before the menu existed
     * (progressWhenReady) is shown now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
     MenuInflater menuInflater = this.getMenuInflater();
     menuInflater.inflate(R.menu.radio_list_options_menu, menu);
     if(this.shareActionEnabled) {
        MenuItem shareMenuItem = menu.findItem(R.id.share);
        if(shareMenuItem != null) {
           shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
           if(shareMenuItem != null) {
              shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
              shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
           }
        }
     } else {
        menu.removeItem(R.id.share);
     }

     if(this.needRefreshAction) {
        this.refreshItem = menu.findItem(R.id.refresh);
        if(this.progressWhenReady) {
           this.showRefreshAction();
        }
     } else {
        this.refreshItem = null;
        menu.removeItem(R.id.refresh);
     }

     return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
     super.onDelayedAdLoad();
     LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
     AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
       // A running fetch is cancelled so its callback does not reach a destroyed activity, and the
       // service reference is dropped.
       if(this.metadataTask != null) {
          this.metadataTask.cancel(true);
          this.metadataTask = null;
       }

       this.pendingItem = null;
       this.audioService = null;
       super.onDestroy();
    }

    /**
     * Most items return true when handled. The shuffle items set the mode but leave handled false,
     * so super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch(item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         // The scroll position is saved first because a refreshed list restores it in refreshList.
         case R.id.refresh:
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         case R.id.repeat_mode_all:
            if(this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_off:
            if(this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_single:
            if(this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         // With a service track, the text is listening_to with the now-playing text (skipped when
         // it is no_track), plus the uri for remote items. Without one, the local current item's
         // label is used; with neither, the app name. For example, now playing "Station" on a
         // remote item gives "<listening_to Station> <uri>".
         case R.id.share:
            String extraText = "";
            if(this.audioService != null && this.audioService.hasCurrentTrack()) {
               String title = this.audioService.getNowPlayingText();
               if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                  extraText = this.getString(R.string.listening_to, title);
               }

               AudioItem currentItem = this.audioService.getCurrentItem();
               if(currentItem != null && currentItem.isRemote()) {
                  if(extraText.length() > 0) {
                     extraText += " ";
                  }

                  extraText += currentItem.uri;
               }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               extraText = this.getNowPlayingLabel(this.playlist.getCurrentItem());
            }

            if(extraText.length() == 0) {
               extraText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, extraText);
            this.startActivity(intent);
            handled = true;
            break;
         case R.id.shuffle_mode_off:
            this.setPlaybackMode(Playlist.PlayMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            this.setPlaybackMode(Playlist.PlayMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.stop:
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }

            handled = true;
            break;
         default:
            handled = false;
      }

      return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
       super.onPause();
       // The first visible row and the playlist state are written out every time the activity
       // leaves the foreground.
       this.saveScrollPosition();
       this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
     * fetch for pendingItem: a statistics task for live streams, a tag task on the asset file for
     * assets, and an HTML info task for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
       super.onPrepareDialog(id, dialog);
       TextView descriptionText;
       TextView shoutcastText;
       TextView yearText;
       TextView albumText;
       TextView artistText;
       TextView titleText;
       View yearHeading;
       View yearLine;
       View shoutcastHeading;
       View shoutcastLine;
       View albumHeading;
       View albumLine;
       View artistHeading;
       View artistLine;
       View descriptionHeading;
       View descriptionLine;
       if(id == 2) {
          if(this.showingTrackInfo && this.trackInfoView != null) {
             titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
             if(titleText != null) {
                String text = this.trackInfoTitle;
                if(text == null || text.length() <= 0) {
                   text = this.getString(R.string.track_has_no_title);
                }

                titleText.setText(text);
             }

             // Each section's heading, divider and text are shown or hidden together, depending on
             // whether the value is non-empty; the same pattern repeats for album, year,
             // statistics and description.
             artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
             artistLine = this.trackInfoView.findViewById(R.id.artist_line);
             artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
             if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if(artistHeading != null) {
                   artistHeading.setVisibility(View.VISIBLE);
                }

                if(artistLine != null) {
                   artistLine.setVisibility(View.VISIBLE);
                }

                if(artistText != null) {
                   artistText.setText(this.trackInfoArtist);
                   artistText.setVisibility(View.VISIBLE);
                }
             } else {
                if(artistHeading != null) {
                   artistHeading.setVisibility(View.GONE);
                }

                if(artistLine != null) {
                   artistLine.setVisibility(View.GONE);
                }

                if(artistText != null) {
                   artistText.setVisibility(View.GONE);
                }
             }

             albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
             albumLine = this.trackInfoView.findViewById(R.id.album_line);
             albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
             if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if(albumHeading != null) {
                   albumHeading.setVisibility(View.VISIBLE);
                }

                if(albumLine != null) {
                   albumLine.setVisibility(View.VISIBLE);
                }

                if(albumText != null) {
                   albumText.setText(this.trackInfoAlbum);
                   albumText.setVisibility(View.VISIBLE);
                }
             } else {
                if(albumHeading != null) {
                   albumHeading.setVisibility(View.GONE);
                }

                if(albumLine != null) {
                   albumLine.setVisibility(View.GONE);
                }

                if(albumText != null) {
                   albumText.setVisibility(View.GONE);
                }
             }

             yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
             yearLine = this.trackInfoView.findViewById(R.id.year_line);
             yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
             if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if(yearHeading != null) {
                   yearHeading.setVisibility(View.VISIBLE);
                }

                if(yearLine != null) {
                   yearLine.setVisibility(View.VISIBLE);
                }

                if(yearText != null) {
                   yearText.setText(this.trackInfoYear);
                   yearText.setVisibility(View.VISIBLE);
                }
             } else {
                if(yearHeading != null) {
                   yearHeading.setVisibility(View.GONE);
                }

                if(yearLine != null) {
                   yearLine.setVisibility(View.GONE);
                }

                if(yearText != null) {
                   yearText.setVisibility(View.GONE);
                }
             }

             shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
             shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
             shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
             if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if(shoutcastHeading != null) {
                   shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if(shoutcastLine != null) {
                   shoutcastLine.setVisibility(View.VISIBLE);
                }

                if(shoutcastText != null) {
                   shoutcastText.setText(this.trackInfoShoutcast);
                   shoutcastText.setVisibility(View.VISIBLE);
                }
             } else {
                if(shoutcastHeading != null) {
                   shoutcastHeading.setVisibility(View.GONE);
                }

                if(shoutcastLine != null) {
                   shoutcastLine.setVisibility(View.GONE);
                }

                if(shoutcastText != null) {
                   shoutcastText.setVisibility(View.GONE);
                }
             }

             descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
             descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
             descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
             if(this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if(descriptionHeading != null) {
                   descriptionHeading.setVisibility(View.GONE);
                }

                if(descriptionLine != null) {
                   descriptionLine.setVisibility(View.GONE);
                }

                if(descriptionText != null) {
                   descriptionText.setVisibility(View.GONE);
                }

                return;
             } else {
                if(descriptionHeading != null) {
                   descriptionHeading.setVisibility(View.VISIBLE);
                }

                if(descriptionLine != null) {
                   descriptionLine.setVisibility(View.VISIBLE);
                }

                if(descriptionText != null) {
                   descriptionText.setText(this.trackInfoDescription);
                   descriptionText.setVisibility(View.VISIBLE);
                   final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                   if(scrollView != null) {
                      // Posted so the saved scroll offset is applied after this prepare step, once
                      // the description text is set.
                      scrollView.post(new Runnable() {
                         @Override
                         public final void run() {
                            scrollView.scrollTo(0, Radio165090.this.trackInfoScrollY);
                         }
                      });
                   }
                   return;
                }
             }
             return;
          }
       } else if(id == 3) {
          AudioItem item = this.pendingItem;
          if(item != null) {
             if(item.type.isLiveStream()) {
                // A stream whose last statistics fetch returned null is not fetched again; its
                // info opens without statistics.
                if(this.isNewTrackHtml(item.uri)) {
                   this.pendingItem = item;
                   MetadataTask fetchTask = new MetadataTask(new StreamInfoCallback(item));
                   this.metadataTask = fetchTask;
                   fetchTask.execute(new String[]{item.uri});
                   return;
                }

                this.showTrackInfo(item, ShoutcastInfo.empty());
                return;
             }

             this.pendingItem = item;
             TagInfoCallback tagCallback = new TagInfoCallback(item);
             if(item.isAsset()) {
                AssetInfoTask assetMetadataTask = new AssetInfoTask(tagCallback);
                this.metadataTask = assetMetadataTask;

                try {
                   String filepath = item.uri;
                   // Example: folder "Radio165090/radio_playlist_6" and uri "a.mp3" open
                   // "Radio165090/radio_playlist_6/a.mp3". An empty or null folder opens the uri
                   // alone.
                   String folder = this.playlist != null ? this.playlist.folder : "Radio165090/radio_playlist_6";
                   String path = folder != null && !"".equals(folder) ? folder + "/" + filepath : filepath;
                   assetMetadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                   return;
                } catch (IOException e) {
                   e.printStackTrace();
                   this.metadataTask = null;
                   this.pendingItem = null;
                   if(this.handler != null) {
                      this.handler.post(new TrackInfoErrorRunnable(item));
                   }
                   return;
                }
             }
             HtmlInfoTask htmlTask = new HtmlInfoTask(tagCallback);
             this.metadataTask = htmlTask;
             htmlTask.execute(new String[]{item.uri});
             return;
          }
          // With nothing to fetch, the progress dialog is removed in a posted runnable, after this
          // prepare call returns.
          if(this.handler != null) {
             this.handler.post(new DismissProgressRunnable());
          }
       }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
       // The codes match requestPermissionAndSet's 1, 2 and 3, and an empty or denied result does
       // nothing. The pending pair is cleared after any result, including codes passed to super.
       switch(requestCode) {
          case 1:
             // The index comes from the pending field because the result callback carries none.
             if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingRequestType, RingtoneManager.TYPE_RINGTONE);
             }
             break;
          case 2:
             if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
             }
             break;
          case 3:
             if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingRequestType, RingtoneManager.TYPE_ALARM);
             }
             break;
          default:
             super.onRequestPermissionsResult(requestCode, permissions, grantResults);
       }

       this.pendingRequestCode = -1;
       this.pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
       // On return to an expandable list, an expanded status triggers a new expansion, and a saved
       // status reloads the file with a one-day max age.
       super.onRestart();
       if(this.playlistExpandable) {
          AdManager.reset();
          PlaylistStatus status = Radio165090_PlaylistManager.readStatus(this);
          if(status == PlaylistStatus.EXPANDED) {
              this.expandPlaylist();
              return;
          }
          if(status == PlaylistStatus.SAVED) {
              this.loadPlaylist(86400000L);
          }
       }
    }

    @Override
    protected void onRestoreInstanceState(Bundle save) {
       super.onRestoreInstanceState(save);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause clears the
        // flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror the reads in onCreate. The scroll offset is captured only while the info
     * dialog is showing; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollv = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollv != null) {
                this.trackInfoScrollY = scrollv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
       super.onStart();
       // Re-read on every start, so a preference changed elsewhere applies when the screen
       // returns.
       this.playerType = PodcastPreferences.getPlayerType(this);
       // bindPending keeps repeated starts from binding twice before onServiceConnected arrives.
       if(!this.serviceBound && !this.bindPending) {
          this.bindPending = true;
          Intent intent = new Intent("com.mivorio.dev531981.app579990.audio.action.START", null, this, AudioService.class);
          intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
          this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
       }

       IntentFilter filter;
       // Each receiver is created and registered only when its field is null; onStop nulls the
       // field after unregistering, so every start registers exactly once.
       if(this.audioServiceReceiver == null) {
          filter = new IntentFilter("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED");
          filter.addAction("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED");
          filter.addAction("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED");
          filter.addAction("com.mivorio.dev531981.app579990.broadcast.TRACK_CHANGED");
          filter.addAction("com.mivorio.dev531981.app579990.broadcast.ERROR");
          filter.addCategory("android.intent.category.DEFAULT");
          this.audioServiceReceiver = new AudioServiceReceiver();
          if(this.audioServiceReceiver != null) {
             this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
          }
       }

       if(this.setRingtoneReceiver == null) {
          filter = new IntentFilter("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_SET");
          filter.addAction("com.mivorio.dev531981.app579990.SetRingtoneService.ERROR");
          filter.addCategory("android.intent.category.DEFAULT");
          this.setRingtoneReceiver = new SetRingtoneReceiver();
          if(this.setRingtoneReceiver != null) {
             this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
          }
       }

       if(this.playlistManagerReceiver == null) {
          filter = new IntentFilter("com.mivorio.dev531981.app579990.Radio165090.PlaylistManager.broadcast.PLAYLIST_LOADED");
          filter.addAction("com.mivorio.dev531981.app579990.Radio165090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          filter.addAction("com.mivorio.dev531981.app579990.Radio165090.PlaylistManager.broadcast.PLAYLIST_SAVED");
          filter.addAction("com.mivorio.dev531981.app579990.Radio165090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          filter.addAction("com.mivorio.dev531981.app579990.Radio165090.PlaylistManager.broadcast.ERROR");
          filter.addCategory("android.intent.category.DEFAULT");
          this.playlistManagerReceiver = new PlaylistManagerReceiver();
          if(this.playlistManagerReceiver != null) {
             this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
          }
       }

       // Catches up on state missed while stopped, if the service is already connected.
       this.syncPlaybackUi();
    }

    @Override
    public void onStop() {
       // An expandable list is saved unless the manager is already saving or expanding it.
       super.onStop();
       if(this.playlistExpandable && !Radio165090_PlaylistManager.isSavingOrExpanding(this)) {
          this.savePlaylist();
       }

       if(this.cacheTask != null) {
          this.cacheTask.cancel(true);
          this.cacheTask = null;
       }

       // Unbinds only when the connection completed; bindPending is cleared here as well, so the
       // next onStart binds again.
       if(this.serviceBound) {
          this.unbindService(this.audioConnection);
          this.serviceBound = false;
          this.bindPending = false;
       }

       if(this.audioServiceReceiver != null) {
          this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
          this.audioServiceReceiver = null;
       }

       if(this.setRingtoneReceiver != null) {
          this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
          this.setRingtoneReceiver = null;
       }

       if(this.playlistManagerReceiver != null) {
          this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
          this.playlistManagerReceiver = null;
       }

       // Cached views are dropped, so later updates look them up again.
       this.trackTitleView = null;
       this.seekBar = null;
       this.hideRefreshAction();
    }

    /**
     * -1 means no swatch colour. A primary colour paints the controls background, and the
     * secondary colour becomes the tint passed to applyToolbarTheme (for -1, the theme's colour is
     * used).
     */
    @Override
    protected void onToolbarSwatchReady(int newPrimaryColor, int newSecondaryColor) {
       if(newPrimaryColor != -1) {
          this.primaryColor = newPrimaryColor;
          LinearLayout viewGroup = (LinearLayout)this.findViewById(R.id.music_controls);
          if(viewGroup != null) {
             viewGroup.setBackgroundColor(this.primaryColor);
          }
       }

       this.applyToolbarTheme(newSecondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
       this.setContentView(R.layout.audio_main);
    }

    /**
     * Looks up the time view lazily, since onCreate does not cache it.
     */
    private void setTimeText(String text) {
       if(this.timeCurrentView == null) {
          this.timeCurrentView = (TextView)findViewById(R.id.time_current);
       }

       if(this.timeCurrentView != null) {
          this.timeCurrentView.setText(text);
       }

    }

    /**
     * Pause is shown only when the service plays this playlist and playing is true; the play
     * button takes the opposite visibility.
     */
    private void updatePlayControls(boolean playing) {
       boolean showPause;
       if(playing && this.isPlayingThisPlaylist()) {
          showPause = true;
       } else {
          showPause = false;
       }

       if(this.playButton == null) {
          this.playButton = (ImageButton)this.findViewById(R.id.play);
       }

       if(this.playButton != null) {
          if(showPause) {
              this.playButton.setVisibility(View.GONE);
          } else {
              this.playButton.setVisibility(View.VISIBLE);
          }
       }

       if(this.pauseButton == null) {
          this.pauseButton = (ImageButton)findViewById(R.id.pause);
       }

       if(this.pauseButton != null) {
          if(showPause) {
              this.pauseButton.setVisibility(View.VISIBLE);
          } else {
              this.pauseButton.setVisibility(View.GONE);
          }
       }

    }

    /**
     * Records the text before touching the view, so it is saved even when the view is missing.
     */
    private void setTrackTitle(String title) {
       this.statusText = title;
       if(this.trackTitleView == null) {
          this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
       }

       if(this.trackTitleView != null) {
          this.trackTitleView.setText(title);
       }

    }

    /**
     * The fetch state is cleared at once, and the dialog swap is posted: the progress dialog is
     * removed, the info fields are filled, the scroll is reset to the top and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo data) {
       this.metadataTask = null;
       this.pendingItem = null;
       if(this.handler != null) {
          this.handler.post(new Runnable() {
             @Override
             public final void run() {
                Radio165090.this.removeDialog(3);
                Radio165090.this.setStreamTrackInfo(item, data);
                Radio165090.this.trackInfoScrollY = 0;
                Radio165090.this.showingTrackInfo = true;
                Radio165090.this.showDialog(2);
                Radio165090.this.isNewTrackHtml(item.uri);
             }
          });
       }

    }

    private void setStreamTrackInfo(AudioItem item, ShoutcastInfo data) {
       String shoutcastInfoString;
       // empty() is a shared marker for "no stats". With real stats the title gains the song on
       // the air after a blank line, and the stats become five lines.
       if(data != null && data != ShoutcastInfo.empty()) {
          // Example: item title "Station" and song "Tune" give the title "Station", a blank line,
          // then "Tune". An empty song title leaves only "Station".
          String newline = System.getProperty("line.separator");
          this.trackInfoTitle = data.getSongTitle().length() > 0 ? item.title + newline + newline + data.getSongTitle() : item.title;
          shoutcastInfoString = new StringBuilder()
                  .append(this.getString(data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                  .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(data.currentListeners), Integer.valueOf(data.uniqueListeners))).append(newline)
                  .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(data.peakListeners))).append(newline)
                  .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(data.maxListeners))).append(newline)
                  .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(data.bitrate))).toString();
       } else {
          this.trackInfoTitle = item.title;
          shoutcastInfoString = "";
       }

       this.trackInfoShoutcast = shoutcastInfoString;
       // Stream info has no tags, so album, artist and year are blanked, and the description comes
       // from the playlist item.
       this.trackInfoAlbum = "";
       this.trackInfoArtist = "";
       this.trackInfoYear = "";
       this.trackInfoDescription = item.description;
    }

    /**
     * Runs only while the service plays this list. The title is written only when the title view
     * is not cached yet, which holds after onStop or playTrack cleared it. A position of -1 shows
     * "0:00". progressUpdater is scheduled one second out while playing.
     */
    private void syncPlaybackUi() {
       if(this.audioService != null && this.isPlayingThisPlaylist()) {
          if(this.audioService.hasCurrentTrack()) {
             if(this.trackTitleView == null) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
             }

             int position = this.audioService.getPosition();
             this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
             if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
             }
          } else {
             this.setTimeText("0:00");
          }

          this.updatePlayControls(this.audioService.isPlaying());
       }

    }

    /**
     * Refreshes the seek bar and time once a second while the service plays. It reschedules itself
     * on the seek bar, or on the time view when there is no seek bar, and stops once playback has
     * stopped.
     */
    private Runnable progressUpdater = new Runnable() {
       @Override
       public final void run() {
          if(Radio165090.this.audioService != null) {
             if(Radio165090.this.seekBar != null) {
                int pos = Radio165090.this.audioService.getPosition();
                if(pos != -1) {
                   Radio165090.this.seekBar.setProgress(pos);
                   Radio165090.this.setTimeText(TimeFormatter.format(pos));
                } else {
                   Radio165090.this.seekBar.setProgress(pos);
                   Radio165090.this.setTimeText("0:00");
                }

                if(Radio165090.this.audioService.isPlaying()) {
                   Radio165090.this.seekBar.postDelayed(Radio165090.this.progressUpdater, 1000L);
                }
                return;
             }

             int pos = Radio165090.this.audioService.getPosition();
             if(pos != -1) {
                Radio165090.this.setTimeText(TimeFormatter.format(pos));
             } else {
                Radio165090.this.setTimeText("0:00");
             }

             if(Radio165090.this.audioService.isPlaying()) {
                Radio165090.this.timeCurrentView.postDelayed(Radio165090.this.progressUpdater, 1000L);
             }
          }
       }
    };

    /**
     * Reads the activity-private "listIndex" written by saveScrollPosition; with none stored, the
     * list scrolls to row 0.
     */
    private void restoreScrollPosition() {
       SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
       if(prefs != null) {
          int listIndex = prefs.getInt("listIndex", 0);
          if(this.layoutManager != null) {
             this.layoutManager.scrollToPosition(listIndex);
          }
       }

    }

    // Toggles the elapsed-time view to make it blink.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
       @Override
       public final void run() {
          if(Radio165090.this.timeCurrentView != null) {
             TextView textView;
             int visibility;
             // Each tick applies blinkVisible and then flips it, so the view alternates: shown,
             // hidden, shown.
             if(Radio165090.this.blinkVisible) {
                textView = Radio165090.this.timeCurrentView;
                visibility = View.VISIBLE;
             } else {
                textView = Radio165090.this.timeCurrentView;
                visibility = View.INVISIBLE;
             }
             textView.setVisibility(visibility);

             Radio165090.this.blinkVisible = !Radio165090.this.blinkVisible;
          }
       }
    });

    /**
     * Named preferences holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity-private
     * preferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
       return this.getSharedPreferences("com.mivorio.dev531981.app579990.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist travels through the manager's static current-playlist slot rather than in the
     * intent; it is set before the service is started.
     */
    private void savePlaylist() {
       Intent intent = new Intent("com.mivorio.dev531981.app579990.Radio165090.PlaylistManager.action.SAVE", null, this, Radio165090_PlaylistManager.class);
       intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165090_playlist.json");
       Radio165090_PlaylistManager.setCurrentPlaylist(this.playlist);
       this.startService(intent);
    }

    /**
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
       Intent intent = new Intent("com.mivorio.dev531981.app579990.Radio165090.PlaylistManager.action.LOAD", null, this, Radio165090_PlaylistManager.class);
       intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165090_playlist.json");
       intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
       this.startService(intent);
    }

    /**
     * Creates the adapter once, then only swaps its playlist and restores the saved scroll.
     * Auto-play runs here only when the service is already connected; onServiceConnected covers
     * the other order. As there, a track starts only when the service is stopped, or paused on
     * another playlist.
     */
    private void refreshList() {
       if(this.recyclerView == null) {
          return;
       }
       if(this.recyclerView.getAdapter() == null) {
          this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio165090));
       } else {
          PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
          if(adapter != null) {
             adapter.setPlaylist(this.playlist);
          }
       }

       this.restoreScrollPosition();
       if(this.playlist != null && this.audioService != null) {
          if(this.autoPlayTrack >= 0) {
             boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
             if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(this.autoPlayTrack);
             }
             this.autoPlayTrack = -1;
          } else {
             // Without an auto-play request or the start flag there is nothing to start, and
             // nothing is cleared.
             if(!this.startPlayback) {
                return;
             }
             boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
             if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(0);
             }
          }
          this.startPlayback = false;
       }
    }

    /**
     * The manager is seeded with an empty list that carries only the folder, modes and id; the
     * intent supplies the resource arrays to fill it from. SAVE_AFTER_EXPANDING makes the manager
     * save the result, and the spinner shows until the EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
       Intent expandIntent = new Intent("com.mivorio.dev531981.app579990.Radio165090.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio165090_PlaylistManager.class);
       Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
       builder.folder = "Radio165090/radio_playlist_6";
       builder.source = Playlist.PlaylistSource.AUTOMATIC;
       builder.playMode = this.getPlaylistMode();
       builder.repeatMode = Playlist.RepeatMode.OFF;
       builder.id = getClass().getName();
       Radio165090_PlaylistManager.setCurrentPlaylist(builder.build());
       expandIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165090_track_files);
       expandIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165090_track_titles);
       expandIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165090_track_descriptions);
       expandIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165090_track_types);
       expandIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165090_playlist.json");
       expandIntent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
       this.startService(expandIntent);
       this.showRefreshAction();
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
       return "Radio".toLowerCase() + "_event";
    }

    /**
     * The mode comes from the local list, else the service, else SEQUENTIAL.
     */
    private Playlist.PlayMode getPlaylistMode() {
       Playlist.PlayMode playMode = null;
       if(playMode == null) {
          if(this.playlist != null) {
             playMode = this.playlist.playMode;
          } else if(this.audioService != null) {
             playMode = this.audioService.getPlayMode();
          } else {
             playMode = Playlist.PlayMode.SEQUENTIAL;
          }
       }

       return playMode;
    }

    /**
     * The local cursor moves first. The item comes from the adapter's list, so without an adapter
     * item or a service only the cursor changes. The service receives the list and a play intent
     * for the index. The title view is uncached so syncPlaybackUi rewrites the title. An unbound
     * service is bound with the same intent, and the UI sync then happens in onServiceConnected.
     */
    private void playTrack(int trackIndex) {
       if(this.playlist != null) {
          this.playlist.setCurrentIndex(trackIndex);
       }

       PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
       AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
       if(item != null && this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          playIntent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", trackIndex);
          this.startService(playIntent);
          this.trackTitleView = null;
          if(!this.serviceBound) {
             this.bindPending = true;
             this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
             return;
          }

          this.syncPlaybackUi();
       }

    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
     * playlist's playback state and current index.
     */
    private void saveScrollPosition() {
       if(this.layoutManager != null) {
          int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
          if(listIndex == -1) {
             listIndex = 0;
          }

          SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
          if(prefs != null) {
             SharedPreferences.Editor editor = prefs.edit();
             if(editor != null) {
                editor.putInt("listIndex", listIndex);
                if(this.playlist != null) {
                   editor.putString("playerState", this.playlist.playbackState.name());
                   editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
             }
          }
       }
    }

    /**
     * Write-settings permission exists only from API 23 (M); earlier versions always allow it.
     */
    private boolean canWriteSettings() {
       return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
       TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
       // A missing TelephonyManager counts as having telephony.
       return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean hasExternalStorage() {
       return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item is not known yet, progressWhenReady is set so onCreateOptionsMenu
     * expands it later; otherwise it is expanded now and the flag cleared.
     */
    private void showRefreshAction() {
       boolean pending;
       if(this.refreshItem != null) {
          android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
          pending = false;
       } else {
          pending = true;
       }
       this.progressWhenReady = pending;
    }

    private void hideRefreshAction() {
       if(this.refreshItem != null) {
          android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
       }
       this.progressWhenReady = false;
    }

    /**
     * True only when both the service and the list exist and the service holds the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
       return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Brings cache records in line with the network and with playback, off the UI thread, and
     * redraws the rows if anything changed. It reads everything through its activity field, which
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
       Radio165090 activity;

       @Override
       protected final Object doInBackground(Object[] params) {
          Playlist currentPlaylist = this.activity.playlist;
          boolean doRefresh = false;
          if(currentPlaylist != null && this.activity.audioCacheService != null) {
             // Wi-Fi decides whether a downloaded file stays locked in the cache; any connection
             // lets queued downloads start.
             boolean canCache = NetworkState.isWifiConnected();
             boolean canStream = NetworkState.isConnected();

             if(this.activity.audioService != null) {
                boolean isSamePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                AudioItem currentItem = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.activity.playlist.size();

                for(int index = 0; index < size && !this.isCancelled(); ++index) {
                   AudioItem item = this.activity.playlist.getItem(index);
                   if(item != null) {
                      String uri = item.uri;
                      boolean isCurrent = item.isSameAs(currentItem);
                      // A locked entry is unlocked unless Wi-Fi is up and its file exists. A
                      // downloaded, unlocked entry is locked when both hold, and reset to NONE
                      // otherwise.
                      if(this.activity.audioCacheService.isDownloaded(uri)) {
                         CacheItem status = this.activity.audioCacheService.getCacheItem(uri);
                         if(status.locked) {
                            if(!(canCache && this.activity.hasCachedFile(status.fileName))) {
                               this.activity.audioCacheService.setLocked(uri, false);
                               doRefresh = true;
                            }
                         } else if(status.state == CacheItem.CacheState.DOWNLOADED) {
                            if(canCache && this.activity.hasCachedFile(status.fileName)) {
                               this.activity.audioCacheService.setLocked(uri, true);
                            } else {
                               this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }

                            doRefresh = true;
                         }

                         CacheItem.CacheState state = status.state;
                         if(canStream && state == CacheItem.CacheState.QUEUED) {
                            if(item.isDownloadable() && !item.type.isLiveStream()) {
                               this.activity.audioCacheService.downloadFile(item.uri);
                            }
                         } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrent)) {
                            this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                            doRefresh = true;
                         }
                      }

                      // The current track's entry mirrors the service: STREAMING or PLAYING while
                      // playing, PAUSED while paused. In any other state it is left alone and no
                      // redraw is requested.
                      if(isSamePlaylist && isCurrent) {
                         if(this.activity.audioService.isPlaying()) {
                            if(this.activity.audioService.isStreaming()) {
                               this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                               this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                         } else {
                            if(!this.activity.audioService.isPaused()) {
                               continue;
                            }
                            this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                         }
                         doRefresh = true;
                      }
                   }
                }
             } else {
                // Without a service only the lock pass runs. Unchanged entries continue early so
                // they do not request a redraw.
                int size = this.activity.playlist.size();

                for(int index = 0; index < size && !this.isCancelled(); ++index) {
                   AudioItem item = this.activity.playlist.getItem(index);
                   if(item != null) {
                      String uri = item.uri;
                      if(this.activity.audioCacheService.isDownloaded(uri)) {
                         CacheItem status = this.activity.audioCacheService.getCacheItem(uri);
                         if(status.locked) {
                            if(canCache && this.activity.hasCachedFile(status.fileName)) {
                               continue;
                            }
                            this.activity.audioCacheService.setLocked(uri, false);
                         } else {
                            if(status.state != CacheItem.CacheState.DOWNLOADED) {
                               continue;
                            }
                            if(canCache && this.activity.hasCachedFile(status.fileName)) {
                               this.activity.audioCacheService.setLocked(uri, true);
                            } else {
                               this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                         }
                         doRefresh = true;
                      }
                   }
                }
             }
          }
          return doRefresh;
       }

       @Override
       protected final void onCancelled() {
       }

       @Override
       protected final void onPostExecute(Object result) {
          Boolean doRefresh = (Boolean) result;
          // A cancelled task never touches the list, even if it finished its loop.
          if(!this.isCancelled() && doRefresh && this.activity.recyclerView != null) {
             RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
             if(adapter != null) {
                adapter.notifyDataSetChanged();
             }
          }
       }
    }

    /**
     * False for a null uri and for the stream whose last statistics fetch returned null.
     */
    private boolean isNewTrackHtml(String uri) {
       return uri != null && !uri.equals(this.lastBadStatusUrl);
    }

    /**
     * OK and Cancel share one listener, which switches on the button; dismissing the dialog goes
     * to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
       new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    // Receives the listener statistics fetched for a live stream.
    private final class StreamInfoCallback implements MetadataTask.DownloadListener {
       private final AudioItem item;

       StreamInfoCallback(AudioItem item) {
          this.item = item;
       }

       @Override
       public void onInfoDownloaded(ShoutcastInfo stats) {
          if(stats == null) {
             Radio165090.this.lastBadStatusUrl = this.item.uri;
          }
          Radio165090.this.showTrackInfo(this.item, stats);
       }

       @Override
       public void onError(String url, int code) {
          // Every failure is followed by a null result, which onInfoDownloaded marks.
       }
    }

    // Receives the tag information read from a track file.
    private final class TagInfoCallback implements TrackInfoCallback {
       private final AudioItem item;

       TagInfoCallback(AudioItem item) {
          this.item = item;
       }

       @Override
       public void onTrackInfo(final TrackInfo info) {
          // The fetch state is cleared at once, and the dialog swap is posted to the handler.
          Radio165090.this.metadataTask = null;
          Radio165090.this.pendingItem = null;
          if(Radio165090.this.handler != null) {
             Radio165090.this.handler.post(new Runnable() {
                @Override
                public final void run() {
                   Radio165090.this.removeDialog(3);
                   // A missing or empty tag title falls back to the playlist item's title. With no
                   // info at all, album, artist and year fall back to "".
                   Radio165090.this.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : TagInfoCallback.this.item.title;
                   Radio165090.this.trackInfoAlbum = info != null ? info.album : "";
                   Radio165090.this.trackInfoArtist = info != null ? info.artist : "";
                   Radio165090.this.trackInfoYear = info != null ? info.year : "";
                   Radio165090.this.trackInfoShoutcast = "";
                   Radio165090.this.trackInfoDescription = TagInfoCallback.this.item.description;
                   Radio165090.this.trackInfoScrollY = 0;
                   Radio165090.this.showingTrackInfo = true;
                   Radio165090.this.showDialog(2);
                }
             });
          }
       }
    }

    // Shows the basic track info when the asset could not be opened.
    private final class TrackInfoErrorRunnable implements Runnable {
       private final AudioItem item;

       TrackInfoErrorRunnable(AudioItem item) {
          this.item = item;
       }

       @Override
       public void run() {
          Radio165090.this.showTrackInfo(this.item, ShoutcastInfo.empty());
       }
    }

    /**
     * Removes the progress dialog when there was no item to fetch info for.
     */
    private final class DismissProgressRunnable implements Runnable {
       @Override
       public void run() {
          Radio165090.this.removeDialog(3);
       }
    }
}
