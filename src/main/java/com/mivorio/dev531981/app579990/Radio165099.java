/*
 * Drives a radio playlist screen: it lists the tracks in a RecyclerView, binds to AudioService for
 * playback and reacts to its local broadcasts to keep the play and pause buttons, elapsed time,
 * seek bar and title line in step. The playlist comes either straight from resource arrays or,
 * when it is expandable, from Radio165099_PlaylistManager, whose load, expand, save and error
 * broadcasts replace the shared playlist field and pass it to the service. onStart binds
 * AudioService and registers the receivers, and onStop undoes both, so the broadcast handlers only
 * run between those two calls. Long-pressing a row offers track info, setting a track as a system
 * sound after storage and write-settings permission round trips, sharing, and cache downloads.
 * Track info is fetched by background tasks and shown through managed dialogs whose state is kept
 * across recreation in the saved instance bundle.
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

import com.mivorio.dev531981.app579990.AudioService.PlaybackState;
import com.mivorio.dev531981.app579990.CacheItem.CacheState;
import com.mivorio.dev531981.app579990.Playlist.AdvanceReason;
import com.mivorio.dev531981.app579990.Playlist.PlaylistSource;
import com.mivorio.dev531981.app579990.Playlist.PlayMode;
import com.mivorio.dev531981.app579990.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so row taps and long presses from PlaylistAdapter come back to this
 * activity.
 */
public class Radio165099 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
       PlaylistAdapter.ContextMenuListener
{
   /**
    * One checker is shared by every instance of the screen; isParentReachable asks it about this
    * activity with the "material" key.
    */
   private static MivorioActivity.ParentChecker parentChecker =
      new MivorioActivity.ParentChecker();

   // Request codes.
   private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
   /**
    * The three set-sound request codes are also the keys that setAsSoundWithPermission and
    * onRequestPermissionsResult switch on to pick the RingtoneManager type, so each code must keep
    * mapping to the same sound type in both places.
    */
   private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
   private static final int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
   /**
    * Kept apart from the set-sound codes because it comes back through onActivityResult from the
    * system write-settings screen, not through the runtime permission callback.
    */
   private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

   // Dialog IDs.
   static final int DIALOG_TRACK_INFO = 2;
   /**
    * The loading dialog is the one that triggers the lookup: onPrepareDialog starts the task for
    * this id, and showTrackInfo removes it before opening DIALOG_TRACK_INFO.
    */
   static final int DIALOG_LOADING_TRACK_INFO = 3;

   private static boolean firstLaunch = true;

   /**
    * Created on first use by showToast and then reused, so a new message replaces the text of the
    * one toast rather than queuing another.
    */
   private Toast toast = null;

   // Broadcast receivers.
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Every broadcast is dropped unless the service is working on the playlist this screen
         // shows, so playback started from another list never moves these controls.
         if (!isPlayingCurrentPlaylist())
         {
            return;
         }

         if ("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED".equals(action))
         {
            String stateString = intent.getStringExtra(
               "com.mivorio.dev531981.app579990.extra.STATE");

            intent.getIntExtra(
                  "com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 0);

            // PlaybackState.valueOf throws if the state extra is missing or is not one of the
            // enum's names, so the service must always send a valid state name.
            PlaybackState state = PlaybackState.valueOf(stateString);

            switch (state)
            {
               // Preparing resets the display to a fresh start: the title is taken from the
               // service, the pause button is shown as if playing, the blink is stopped and time
               // and seek bar go back to zero.
               case Preparing:
               {
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayPauseButtons(true);

                  if (currentTimeView != null)
                  {
                     // The blink may have left the time view invisible, so stopping the timer
                     // alone is not enough; the view is made visible explicitly afterwards.
                     blinkTimer.stop();

                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setTimeText("0:00");
                  break;
               }

               case Playing:
               {
                  // updatePlaybackUi refreshes the time and, while playing, posts progressUpdater,
                  // which keeps the time moving once a second.
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);

                  if (currentTimeView != null)
                  {
                     blinkTimer.stop();

                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  break;
               }

               case Paused:
               {
                  updatePlayPauseButtons(false);
                  // While paused, the blink timer toggles the time view on each tick so the frozen
                  // time flashes.
                  blinkTimer.start();
                  break;
               }

               case Stopped:
               {
                  // onStop clears seekBar, so after a restart the first Stopped broadcast looks it
                  // up again before resetting it.
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setTimeText("0:00");

                  updatePlayPauseButtons(false);

                  if (currentTimeView != null)
                  {
                     // Stop blinking and keep the time visible.
                     blinkTimer.stop();

                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  // The title is blanked unless it already shows the no_track text; a title of
                  // "Song" becomes empty, while the no_track message is left as it is.
                  if ((statusText != null) &&
                      !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }

                  break;
               }

               default:
               {
                  break;
               }
            }

            // Rows are redrawn after every state change so their per-track indicators follow the
            // service; recyclerView is set in onCreate, before onStart registers this receiver.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // The position extra defaults to 0, so a broadcast without it shows 0:00 and moves
               // the seek bar to the start.
               int position = intent.getIntExtra(
                  "com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);

               seekBar.setProgress(position);

               setTimeText(TimeFormatter.format(position));
            }
            else
            {
               int position = intent.getIntExtra(
                  "com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);

               setTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String text = intent.getStringExtra(
                  "com.mivorio.dev531981.app579990.extra.NOW_PLAYING_TEXT");

            // A missing or empty text falls back to the no_track string; a non-empty text received
            // while the service is Stopped and the title is not already no_track is replaced by an
            // empty title, matching the Stopped branch above.
            if ((text == null) || (text.length() == 0))
            {
               text = getString(R.string.no_track);
            }
            else
            {
               if ((audioService != null) &&
                   (audioService.getPlaybackState() == PlaybackState.Stopped) &&
                   (statusText != null) &&
                   !statusText.equals(getString(R.string.no_track)))
               {
                  text = "";
               }
            }

            setTrackTitle(text);
         }
         else if ("com.mivorio.dev531981.app579990.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.mivorio.dev531981.app579990.broadcast.ERROR".equals(action))
         {
            String message = intent.getStringExtra(
               "com.mivorio.dev531981.app579990.extra.ERROR_MESSAGE");

            // Only a non-null message replaces the title; an error broadcast without a message
            // leaves the title line unchanged.
            if (message != null)
            {
               setTrackTitle(message);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      /**
       * Registered in onStart for the ringtone service's set and error actions and unregistered in
       * onStop.
       */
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

   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.mivorio.dev531981.app579990.Radio165099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Worked out before playlist is replaced, because isSamePlaylist compares with the
            // list this screen showed so far; a service with no playlist at all counts as the
            // same, so it will take the new list.
            boolean samePlayingList =
                  ((audioService != null) &&
                   ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist)));

            // A loaded list always starts with repeat off, while the shuffle mode is carried over
            // from the current playlist, then the service, then SEQUENTIAL.
            RepeatMode repeatMode = RepeatMode.OFF;
            PlayMode playMode = getPlaybackShuffleMode();

            // The manager publishes its result through this static current playlist; a null result
            // leaves the old list, view and service untouched.
            Playlist newPlaylist = Radio165099_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playMode = playMode;

               // audioAdjust runs before the view is refreshed so the new list already carries the
               // service's current index and playback state when rows are drawn.
               audioAdjust(playlist);

               refreshPlaylistView();

               // The freshly loaded list is written back to the playlist JSON file through the
               // manager's SAVE action.
               savePlaylist();

               // Only a service that was already on this list, or on none, is switched to the new
               // instance; a service playing some other list keeps it.
               if (samePlayingList)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               updatePlaybackUi();

               // The paused blink has to be restarted because the playlist change may have reset
               // the time view.
               if ((audioService != null) && isPlayingCurrentPlaylist() &&
                   (audioService.getPlaybackState() == PlaybackState.Paused))
               {
                  blinkTimer.start();
               }
            }
         }
         else if ("com.mivorio.dev531981.app579990.Radio165099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
               equals(action))
         {
            // When no saved playlist could be loaded, the list is rebuilt from the resource arrays
            // through the manager's expand action.
            expandPlaylist();
         }
         else if ("com.mivorio.dev531981.app579990.Radio165099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
               equals(action))
         {
            // Handled like PLAYLIST_LOADED except that nothing is saved here, since expandPlaylist
            // already asked the manager to save after expanding.
            boolean samePlayingList =
                  ((audioService != null) &&
                   ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist)));

            RepeatMode repeatMode = RepeatMode.OFF;
            PlayMode playMode = getPlaybackShuffleMode();

            Playlist newPlaylist = Radio165099_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playMode = playMode;

               audioAdjust(playlist);

               refreshPlaylistView();

               if (samePlayingList)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            // The refresh spinner is collapsed even when the manager returned no playlist, so the
            // action bar never stays in the busy state after an expand finishes.
            hideRefreshAction();
         }
         else if ("com.mivorio.dev531981.app579990.Radio165099.PlaylistManager.broadcast.PLAYLIST_SAVED".
               equals(action))
         {
         }
         else if ("com.mivorio.dev531981.app579990.Radio165099.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String error = intent.getStringExtra(
               "com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS");

            if (error != null)
            {
               // The status extra is parsed with PlaylistStatus.valueOf, so it must be one of that
               // enum's names; only ERROR_EXPANDING has an effect, collapsing the refresh spinner.
               PlaylistStatus status = PlaylistStatus.valueOf(error);

               switch (status)
               {
                  case ERROR_EXPANDING:
                  {
                     hideRefreshAction();
                     break;
                  }

                  default:
                  {
                     break;
                  }
               }
            }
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
    * Background pass over the playlist that brings each cached track's lock flag and cache state
    * in line with the files on disk and with live playback, returning a Boolean that tells
    * onPostExecute whether the rows need redrawing.
    */
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Must be set before execute, since doInBackground and onPostExecute reach every piece of
       * state through it.
       */
      Radio165099 activity;

      @Override
      protected final Object doInBackground(Object... params)
      {
         boolean changed = false;

         // Without a playlist or a bound cache service nothing is checked and the result is false,
         // so the list is not redrawn.
         if ((activity.playlist == null) || (activity.cacheService == null))
         {
            if (activity.playlist != null)
            {
               AudioCacheService cache = activity.cacheService;
            }
         }
         else
         {
            // The file checks below also require autoCache, so off Wi-Fi every locked item is
            // unlocked and every unlocked DOWNLOADED item is reset to NONE; downloadOnly only
            // needs some connection to start queued downloads.
            boolean autoCache = NetworkState.isWifiConnected();
            boolean downloadOnly = NetworkState.isConnected();

            if (activity.audioService != null)
            {
               // The current track is only taken from the service when it plays this same list;
               // otherwise AudioItem.empty() is what every row is compared with.
               boolean samePlaylist =
                  activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               AudioItem curTrack = (samePlaylist ?
                  activity.audioService.getCurrentItem() : AudioItem.empty());

               int numTracks = activity.playlist.size();

               // isCancelled is checked on each pass, so the cancel(true) from onStop ends the
               // loop between tracks.
               for (int i = 0; (i < numTracks) && !isCancelled(); ++i)
               {
                  AudioItem track = activity.playlist.getItem(i);

                  if (track != null)
                  {
                     String uri = track.uri;
                     boolean curPlaying = track.isSameAs(curTrack);

                     // First of all, make sure the caching settings are
                     // still valid.
                     if (activity.cacheService.isDownloaded(uri))
                     {
                        CacheItem item = activity.cacheService.getCacheItem(uri);
                        File cacheFile;

                        if (item.locked)
                        {
                           // A locked item stays locked only if it has a non-empty file name and
                           // that file exists under the cache service's path; otherwise the lock
                           // is dropped.
                           boolean fileExists = (autoCache &&
                               (activity.cacheService != null) &&
                                ((item.fileName != null) && (item.fileName.length() > 0)) &&
                                ((cacheFile = new File(activity.cacheService.
                                   getFilePath(item.fileName))).
                                      exists()));

                           if (!fileExists)
                           {
                              activity.cacheService.setLocked(uri, false);
                              changed = true;
                           }
                        }
                        else
                        {
                           // An unlocked DOWNLOADED item is locked when its file is present and
                           // reset to NONE when it is not; either way the row changed.
                           if (item.state == CacheState.DOWNLOADED)
                           {
                              boolean fileExists = (autoCache &&
                                  (activity.cacheService != null) &&
                                   ((item.fileName != null) && (item.fileName.length() > 0)) &&
                                   ((cacheFile = new File(activity.cacheService.
                                      getFilePath(item.fileName))).
                                         exists()));

                              if (fileExists)
                              {
                                 activity.cacheService.setLocked(uri, true);
                              }
                              else
                              {
                                 activity.cacheService.setStatus(uri,
                                    CacheState.NONE);
                              }

                              changed = true;
                           }
                        }

                        CacheState state = item.state;

                        // Queued tracks start downloading as soon as any network is up, except
                        // live streams and items that report themselves as not downloadable.
                        if (downloadOnly && (state == CacheState.QUEUED))
                        {
                           if (track.isDownloadable() && !track.type.isLiveStream())
                           {
                              activity.cacheService.downloadFile(track.uri);
                           }
                        }
                        else if ((state == CacheState.PLAYING) ||
                                 (state == CacheState.STREAMING))
                        {
                           // Make sure any tracks in a playing state that
                           // aren't currently playing are switched to the
                           // stopped state.
                           if (!samePlaylist || !curPlaying)
                           {
                              activity.cacheService.setStatus(uri,
                                 CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }

                     // Now update the state of the currently playing track
                     // (if playing).
                     if (samePlaylist && curPlaying)
                     {
                        CacheState state;

                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              state = CacheState.STREAMING;
                           }
                           else
                           {
                              state = CacheState.PLAYING;
                           }

                           activity.cacheService.setStatus(uri, state);
                           changed = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                           state = CacheState.PAUSED;

                           activity.cacheService.setStatus(uri, state);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without an audio service only the lock and file checks run; queued downloads and
               // play states are left alone because no current track is known.
               int numTracks = activity.playlist.size();

               for (int i = 0; (i < numTracks) && !isCancelled(); ++i)
               {
                  AudioItem track = activity.playlist.getItem(i);

                  if (track != null)
                  {
                     String uri = track.uri;

                     // First of all, make sure the caching settings are
                     // still valid.
                     if (activity.cacheService.isDownloaded(uri))
                     {
                        CacheItem item = activity.cacheService.getCacheItem(uri);
                        File cacheFile;

                        if (item.locked)
                        {
                           boolean fileExists = (autoCache &&
                               (activity.cacheService != null) &&
                                ((item.fileName != null) && (item.fileName.length() > 0)) &&
                                ((cacheFile = new File(activity.cacheService.
                                   getFilePath(item.fileName))).
                                      exists()));

                           if (!fileExists)
                           {
                              activity.cacheService.setLocked(uri, false);
                              changed = true;
                           }
                        }
                        else
                        {
                           if (item.state == CacheState.DOWNLOADED)
                           {
                              boolean fileExists = (autoCache &&
                                  (activity.cacheService != null) &&
                                   ((item.fileName != null) && (item.fileName.length() > 0)) &&
                                   ((cacheFile = new File(activity.cacheService.
                                      getFilePath(item.fileName))).
                                         exists()));

                              if (fileExists)
                              {
                                 activity.cacheService.setLocked(uri, true);
                              }
                              else
                              {
                                 activity.cacheService.setStatus(uri,
                                    CacheState.NONE);
                              }

                              changed = true;
                           }
                        }
                     }
                  }
               }
            }
         }

         Boolean result = Boolean.valueOf(changed);

         return(result);
      }

      @Override
      protected final void onPostExecute(Object resultObj)
      {
         // The cast relies on doInBackground always returning a Boolean; a cancelled task skips
         // the redraw even if something changed.
         boolean changed = ((Boolean)resultObj).booleanValue();

         if (!isCancelled() && changed)
         {
            if (activity.recyclerView != null)
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      @Override
      protected final void onCancelled()
      {
      }
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      // Fixed type label reported to the base activity's analytics; the title comes from the
      // activity title string.
      return("Radio");
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return(getString(R.string.Radio165099_activity_title));
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // Parent activity class names come from a string array resource shared with other screens.
      return(getResources().getStringArray(R.array.activity_000_classes));
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return(true);
   }

   @Override
   protected boolean isParentReachable()
   {
      return((parentChecker.isReachable(this, "material")));
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return(false);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return(false);
   }

   @Override
   protected void onUserLeaveHint()
   {
      // Intentionally empty.
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Service connection for AudioService; it is bound in onStart and in playTrack when not yet
    * connected, and unbound in onStop.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder)service;
         // The service instance is read from the binder's reference, so it can be null; the code
         // below checks for that before using it.
         audioService = (AudioService)binder.serviceRef.get();

         // Set before the UI update so playTrack sees the connection and does not bind again.
         serviceConnected = true;

         updatePlaybackUi();

         if ((audioService != null) && isPlayingCurrentPlaylist() &&
             (audioService.getPlaybackState() == PlaybackState.Paused))
         {
            blinkTimer.start();
         }

         // Reconciles the two playlists: when the service holds a non-empty list with the same
         // identity, this screen adopts the service's instance so its current index is kept, and
         // the adapter is pointed at it; when the service has no list or an empty one, it receives
         // this screen's list.
         if ((playlist != null) && (audioService != null))
         {
            Playlist sessionPlaylist = audioService.getPlaylist();

            if ((sessionPlaylist != null) && (sessionPlaylist.size() != 0))
            {
               if (playlist.isSamePlaylist(sessionPlaylist))
               {
                  playlist = sessionPlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);

                  PlaylistAdapter adapter =
                     (PlaylistAdapter)recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.setPlaylist(sessionPlaylist);
                  }
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }

            // Auto play is allowed only when the service is stopped, or paused on a different
            // list; with the service playing anything, or paused on this list, nothing is started.
            boolean samePlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean canAutoPlay = (audioService.isStopped() ||
                (audioService.isPaused() && !samePlayingList));

            // A track index from the launch intent takes priority over the first-track auto play,
            // and both requests are cleared whether or not playback started, so they run at most
            // once.
            if (autoPlayTrack >= 0)
            {
               if (canAutoPlay)
               {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayPending = false;
               return;
            }

            // Otherwise a fresh launch that did not come from a notification starts the first
            // track.
            if (autoPlayPending)
            {
               if (canAutoPlay)
               {
                  playTrack(0);
               }
               autoPlayPending = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0)
      {
         // Only the flag is cleared; the audioService reference stays until onDestroy, so later
         // calls still reach the old instance.
         serviceConnected = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder)service;
         cacheService = (AudioCacheService)binder.serviceRef.get();

         cacheBound = true;
         // The cache file name is set before the loader is started, and the loader is given this
         // screen's own file name.
         cacheService.setCacheFile("audio_cache.dat");
         cacheService.startLoaderIfAvailable("Radio165099_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0)
      {
         cacheBound = false;
         // The active task is dropped with the cache connection so nothing keeps using the lost
         // service.
         activeTask = null;
      }
   };

   /**
    * Null until the connection reports in and again after onDestroy; every use checks it first.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private AudioCacheService cacheService;
   /**
    * True between cache connect and disconnect.
    */
   private boolean cacheBound;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Cancelled and cleared in onStop so a sync never outlives the visible screen.
    */
   private Radio165099.CacheSyncTask cacheSyncTask;

   /**
    * Root of the track-info dialog layout, set when that dialog is created and read by
    * onPrepareDialog and onSaveInstanceState to fill and measure it.
    */
   private View trackInfoView;

   // State for track info dialog.
   int trackInfoScrollY;

   // State for track info dialog.
   String trackInfoTitle;

   // State for track info dialog.
   String trackInfoAlbum;

   // State for track info dialog.
   String trackInfoArtist;

   // State for track info dialog.
   String trackInfoYear;

   // State for track info dialog.
   String trackInfoShoutcast;

   // State for track info dialog.
   String trackInfoDescription;

   // State item used by the track info dialog if it was requested.
   AudioItem trackInfoItem;

   // Task used to get track info.
   TrackInfoTask trackInfoTask;

   // Stream metadata is not requested again for this value.
   volatile String lastBadStatusUrl;

   // State item used by the activity to save the state of the track info
   // dialog (visible or not).
   boolean showingTrackInfo;

   /**
    * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
    * the instance bundle and compared with the no_track string by the receiver.
    */
   private String statusText;

   private ActivityTask activeTask;

   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
    */
   private boolean retainingConfig;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Null until the options menu has been created, and also when the screen needs no refresh
    * action.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
    * it; saved across recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether the refresh item stays in the options menu; set for expandable playlists.
    */
   private boolean needRefreshAction;

   /**
    * The list currently shown; it is replaced by manager results, by the service's instance in
    * onServiceConnected, or built from resources in onCreate.
    */
   private Playlist playlist;

   /**
    * True only on a fresh launch that did not come from a notification, and cleared after the
    * first auto-play attempt.
    */
   private boolean autoPlayPending;

   /**
    * Chooses between the manager path and direct building in onCreate, and controls the save in
    * onStop and the reload in onRestart; saved across recreation.
    */
   private boolean playlistIsExpandable;

   /**
    * Views are looked up lazily; trackTitleView and seekBar are cleared in onStop so they are
    * found again in the next layout.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private TextView trackTitleView;
   private TextView currentTimeView;
   private SeekBar seekBar;

   private static String getEventName()
   {
      // Yields "radio_event".
      return("Radio".toLowerCase() + "_event");
   }

   /**
    * Formats a share line as title with optional details in brackets. Example: title "Song",
    * artist "A", no album, year "1999" gives "Song (A, 1999)", and a remote item then gets a space
    * and its URI appended; with no title the URI alone is used. The result is always passed
    * through the listening_to format, so even a null item gives the formatted string rather than
    * an empty one.
    */
   private String buildNowPlayingText(AudioItem item)
   {
      String text = "";

      if (item != null)
      {
         String title = item.title;
         String artist;
         String album;
         String year;

         if ((title != null) && (title.length() > 0))
         {
            artist = item.artist;
            album = item.album;
            year = item.year;

            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));

            // The bracket is only added when at least one detail exists; with artist missing,
            // album and year join as "Album, 1999", and a year alone gives "(1999)".
            if (hasArtist || hasAlbum || hasYear)
            {
               text = title;
               text += " (";

               if (hasArtist)
               {
                  text += artist;

                  if (hasAlbum)
                  {
                     text += ", " + album;
                  }

                  if (hasYear)
                  {
                     text += ", " + year;
                  }
               }
               else
               {
                  if (hasAlbum)
                  {
                     text += album;

                     if (hasYear)
                     {
                        text += ", " + year;
                     }
                  }
                  else
                  {
                     if (hasYear)
                     {
                        text += year;
                     }
                  }
               }

               text += ")";
            }
            else
            {
               text = title;
            }

            // Remote items carry their URI so the shared text points at the stream.
            if (item.isRemote())
            {
               if (text.length() > 0)
               {
                  text += " ";
               }

               text += item.uri;
            }
         }
         else
         {
            String uri = item.uri;

            if ((uri != null) && (uri.length() > 0))
            {
               text = item.uri;
            }
         }
      }

      text = getString(R.string.listening_to, text);

      return(text);
   }

   /**
    * Stays -1 until onCreate resolves the app index; used to pick the app name for the share
    * fallback text.
    */
   int fallbackIndex = -1;

   /**
    * Pending request code and track index survive the permission dialogs and the settings screen;
    * -1 in either means no request is waiting.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   /**
    * Stores the request, then checks storage write permission; if it is missing, the result
    * arrives later in onRequestPermissionsResult, either directly or after an explanation dialog.
    * If it is granted, the request code is mapped to a RingtoneManager type, the sound is set at
    * once and the pending request is cleared.
    */
   private void setAsSoundWithPermission(int requestCode, int selectedIndex)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = selectedIndex;

      if (ContextCompat.checkSelfPermission(this,
         android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            String message = getString(
               R.string.file_save_permission_request);

            // OK requests the permission again using the stored code; Cancel, any other button and
            // dismissing the dialog all clear the pending request.
            showConfirmDialog(message, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int buttonPressed)
                  {
                     switch (buttonPressed)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                           // Okay button chosen so prompt again.
                           ActivityCompat.requestPermissions(Radio165099.this,
                              new String[]
                              { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                              pendingRequestCode);
                           break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                           // Cancel button chosen so clear data.
                           pendingRequestCode = -1;
                           pendingTrackIndex = -1;
                           break;
                        }
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                  }
               }
            );
         }
         else
         {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
               new String[]
               { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
               requestCode);
         }
      }
      else
      {
         // An unknown request code sets nothing but still clears the pending request.
         switch (requestCode)
         {
            case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
            {
               setAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            }

            case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
            {
               setAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }

            case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
            {
               setAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
               break;
            }

            default:
            {
               break;
            }
         }

         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   private void showConfirmDialog(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
   {
      // The same listener serves both buttons, so callers tell them apart by the button id; the
      // cancel listener covers back presses and taps outside the dialog.
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).
         setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Asks the manager service to load the saved playlist JSON, rejecting it if older than
    * expiredMillis; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass
    * 86400000 ms, which is 24 hours, or 0 when a track-info dialog was open.
    */
   private void loadPlaylist(long expiredMillis)
   {
      Intent intent = new Intent(
         "com.mivorio.dev531981.app579990.Radio165099.PlaylistManager.action.LOAD", null,
         this, Radio165099_PlaylistManager.class);

      intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME",
         "Radio165099_playlist.json");
      intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS",
         expiredMillis);

      startService(intent);
   }

   void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
   {
      // The lookup state is cleared first so a late cancel of the loading dialog finds no task to
      // cancel.
      trackInfoTask = null;
      trackInfoItem = null;

      if (mainHandler != null)
      {
         // The dialog work is posted to mainHandler, which is created with the activity, so it
         // runs on that thread whatever thread called this method.
         mainHandler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(DIALOG_LOADING_TRACK_INFO);

               // Compared by identity with ShoutcastInfo.empty(), so only a real metadata result
               // fills the stream section.
               if ((info != null) && (info != ShoutcastInfo.empty()))
               {
                  String separator =
                     System.getProperty("line.separator");

                  // Build the track title.
                  if (info.getSongTitle().length() > 0)
                  {
                     // With a song title the heading reads the item title, a blank line, then the
                     // song title.
                     trackInfoTitle =
                        item.title + separator +
                        separator + info.getSongTitle();
                  }
                  else
                  {
                     trackInfoTitle = item.title;
                  }

                  // Build the shoutcast text.
                  StringBuilder builder = new StringBuilder();

                  // Five lines are built: online or offline status (any non-zero online value
                  // counts as online), current and unique listeners, peak, maximum and bitrate.
                  builder.append(getString(info.online != 0 ?
                     R.string.metadata_status_online :
                     R.string.metadata_status_offline));
                  builder.append(separator);

                  builder.append(getString(
                     R.string.metadata_current_listeners,
                     info.currentListeners, info.uniqueListeners));
                  builder.append(separator);

                  builder.append(getString(
                     R.string.metadata_peak_listeners,
                     info.peakListeners));
                  builder.append(separator);

                  builder.append(getString(
                     R.string.metadata_max_listeners,
                     info.maxListeners));
                  builder.append(separator);

                  builder.append(getString(
                     R.string.metadata_bitrate,
                     info.bitrate));

                  trackInfoShoutcast = builder.toString();
               }
               else
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }

               // Just no artist or album information.
               trackInfoArtist = "";
               trackInfoAlbum = "";

               // No year either.
               trackInfoYear = "";

               // Save the description.
               trackInfoDescription = item.description;

               // Set the scroll position to the top initially.
               trackInfoScrollY = 0;

               showingTrackInfo = true;

               showDialog(DIALOG_TRACK_INFO);

               hasNewErrorHtml(item.uri);
            }
         });
      }
   }

   /**
    * Applies the mode to this screen's playlist and to the service's playlist, then always stores
    * its name in the shared audio preferences with a synchronous commit, and finally shows the
    * optional toast.
    */
   private void setShuffleMode(PlayMode shuffleMode,
      String toastMessage)
   {
      if (playlist != null)
      {
         playlist.playMode = shuffleMode;
      }

      Playlist sessionPlaylist;

      if (audioService != null)
      {
         sessionPlaylist = audioService.getPlaylist();
      }
      else
      {
         sessionPlaylist = null;
      }

      if (sessionPlaylist != null)
      {
         sessionPlaylist.playMode = shuffleMode;
      }

      // Always save rather than doing a conditional save.
      {
         SharedPreferences preferences = getAudioPreferences();

         if (preferences != null)
         {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
               editor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
               editor.commit();
            }
         }
      }

      if ((toastMessage != null) && (toastMessage.length() > 0))
      {
         showToast(toastMessage);
      }
   }

   /**
    * Same sequence as setShuffleMode, except the service is told through setRepeatMode rather than
    * through its playlist.
    */
   private void setRepeatMode(RepeatMode repeatMode,
      String toastMessage)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }

      // Always save rather than doing a conditional save.
      {
         SharedPreferences preferences = getAudioPreferences();

         if (preferences != null)
         {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
               editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
               editor.commit();
            }
         }
      }

      if ((toastMessage != null) && (toastMessage.length() > 0))
      {
         showToast(toastMessage);
      }
   }

   private void showToast(String message)
   {
      if ((message != null) && (message.length() > 0))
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
    * primaryColor keeps this initial value when no theme color can be resolved; accentColor is
    * derived from it.
    */
   private int primaryColor = -536870913;
   private int swatchColor;
   private int accentColor = -536870913;

   /**
    * A theme color of -1 means "resolve from the toolbar theme", and if that theme cannot be
    * resolved the previous primaryColor is kept. Play, pause and stop icons are tinted and the
    * title and time text colored with primaryColor; the accent color is computed from the themed
    * context when there is one.
    */
   private void applyThemeColor(int themeColor)
   {
      if (themeColor == -1)
      {
         int appThemeResId = ThemeUtils.resolveToolbarTheme(this,
            R.attr.toolbar_theme);

         if (appThemeResId != 0)
         {
            themeColor = ThemeUtils.
               getPrimaryColor(ThemeUtils.obtainTheme(this, appThemeResId));

            primaryColor = themeColor;
         }
      }
      else
      {
         primaryColor = themeColor;
      }

      accentColor = primaryColor;

      int appThemeResId = ThemeUtils.resolveToolbarTheme(this,
         R.attr.toolbar_theme);

      if (appThemeResId != 0)
      {
         Context themedContext = ThemeUtils.
            obtainTheme(this, appThemeResId);

         accentColor = ThemeUtils.getAccentColor(themedContext, primaryColor);
      }

      ImageView imageView = (ImageView)
         findViewById(R.id.play);

      if (imageView != null)
      {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)
         findViewById(R.id.pause);

      if (imageView != null)
      {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)
         findViewById(R.id.track_title);
      if (textView != null)
      {
         textView.setTextColor(primaryColor);
      }

      textView = (TextView)
         findViewById(R.id.time_current);
      if (textView != null)
      {
         textView.setTextColor(primaryColor);
      }

      imageView = (ImageView)
            findViewById(R.id.stop);

      if (imageView != null)
      {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Checks in order external storage, playlist, index, live stream and phone capability for
    * ringtones, showing a long toast for the first failure; only when all pass is
    * SetRingtoneService started with the item, the playlist folder and the sound type.
    */
   private void setAsSound(int selectedIndex, int type)
   {
      if (isExternalStorageMounted())
      {
         if (playlist != null)
         {
            AudioItem item = null;

            if (playlist.isValidIndex(selectedIndex))
            {
               item = playlist.getItem(selectedIndex);
            }

            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                     getSoundTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
               }
               else
               {
                  // Ringtones need telephony; notification and alarm sounds can be set on a device
                  // without a phone.
                  if ((!isPhoneCapable()) &&
                      (type == RingtoneManager.TYPE_RINGTONE))
                  {
                     Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     {
                        Intent intent = new Intent(this,
                              SetRingtoneService.class);
                        intent.putExtra(
                           "com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                           "com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_FOLDER",
                           playlist.folder);
                        intent.putExtra(
                           "com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                     }
                  }
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist,
               Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         // Something isn't right with the external storage.
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getSoundTypeLabel(type)),
               Toast.LENGTH_LONG).show();
      }
   }

   private void setTimeText(String text)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)
            findViewById(R.id.time_current);
      }

      // A missing view is tolerated so broadcasts arriving before the layout is ready do no harm.
      if (currentTimeView != null)
      {
         currentTimeView.setText(text);
      }
   }

   /**
    * Flips on every blink tick; a true value makes the next tick show the view.
    */
   private boolean blinkState = false;

   /**
    * Each tick alternates the time view between visible and invisible; Paused starts it, and
    * Preparing, Playing and Stopped stop it and force the view visible.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(
      new Runnable()
   {
      @Override
      public void run()
      {
         // Toggles the time view so it blinks.
         if (currentTimeView != null)
         {
            if (blinkState)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkState = !blinkState;
         }
      }
   });

   private void playTrack(int position)
   {
      if (playlist != null)
      {
         // The index is set on the playlist before it is handed to the service, so the service
         // starts from that track.
         playlist.setCurrentIndex(position);
      }

      PlaylistAdapter adapter =
         (PlaylistAdapter)recyclerView.getAdapter();

      // The track must come from the adapter at the same position; without an adapter, or with a
      // null item, nothing is played.
      AudioItem currentTrack =
         ((adapter != null) ? (AudioItem)adapter.getItem(position) : null);

      if ((currentTrack != null) && (audioService != null))
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());

         intent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", position);

         startService(intent);

         // So it knows to initiate again.
         trackTitleView = null;

         // With no connection yet, the play intent is also used to bind, and onServiceConnected
         // later refreshes the UI.
         if (!serviceConnected)
         {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updatePlaybackUi();
         }
      }
   }

   /**
    * Polls the service once a second while it plays; it reschedules itself through the seek bar,
    * or the time view without one, and stops on its own once playback stops. A position of -1
    * shows 0:00.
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
               int pos = audioService.getPosition();

               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  setTimeText(TimeFormatter.format(pos));
               }
               else
               {
                  seekBar.setProgress(pos);
                  setTimeText("0:00");
               }

               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else
            {
               int pos = audioService.getPosition();

               if (pos != -1)
               {
                  setTimeText(TimeFormatter.format(pos));
               }
               else
               {
                  setTimeText("0:00");
               }

               if (audioService.isPlaying())
               {
                  currentTimeView.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   private void setTrackTitle(String text)
   {
      // Stored before the view lookup so the text is saved with the instance state even when the
      // view is not there yet.
      statusText = text;

      if (trackTitleView == null)
      {
         trackTitleView = (TextView)
            findViewById(R.id.track_title);
      }

      if (trackTitleView != null)
      {
         trackTitleView.setText(text);
      }
   }

   /**
    * Only the three RingtoneManager types used by the context menu are accepted; any other value
    * throws IllegalArgumentException.
    */
   private String getSoundTypeLabel(int type)
   {
      int stringId;

      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
         {
            stringId = R.string.ringtone;
            break;
         }

         case RingtoneManager.TYPE_NOTIFICATION:
         {
            stringId = R.string.notification_sound;
            break;
         }

         case RingtoneManager.TYPE_ALARM:
         {
            stringId = R.string.alarm_sound;
            break;
         }

         default:
         {
            throw(new IllegalArgumentException("Invalid type: " + type));
         }
      }

      return(getString(stringId));
   }

   private void expandPlaylist()
   {
      Intent intent = new Intent(
         "com.mivorio.dev531981.app579990.Radio165099.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Radio165099_PlaylistManager.class);

      // An empty playlist shell with this screen's folder, id and modes is published as the
      // manager's current playlist before the service runs, and the manager fills it from the four
      // resource arrays.
      Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
      expander.folder = "Radio165099/radio_playlist_13";

      expander.source = PlaylistSource.AUTOMATIC;

      expander.playMode = getPlaybackShuffleMode();

      expander.repeatMode = RepeatMode.OFF;

      expander.id = getClass().getName();

      Radio165099_PlaylistManager.setCurrentPlaylist(expander.build());

      intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID",
         R.array.Radio165099_track_files);
      intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Radio165099_track_titles);
      intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Radio165099_track_descriptions);
      intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Radio165099_track_types);
      intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME",
         "Radio165099_playlist.json");
      // Asking the manager to save after expanding is why the PLAYLIST_EXPANDED handler does not
      // save again.
      intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
         true);

      startService(intent);

      // The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING collapses it.
      showRefreshAction();
   }

   private void refreshPlaylistView()
   {
      if (recyclerView == null)
      {
         return;
      }

      if (recyclerView.getAdapter() == null)
      {
         // The adapter is created once with this activity as item-click and context-menu listener;
         // later calls only swap its playlist.
         recyclerView.setAdapter(new PlaylistAdapter(this,
            this, this, playlist,
            R.layout.audio_list_row_radio165099));
      }
      else
      {
         PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();

         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      restoreScrollPosition();

      // Same auto-play rules as onServiceConnected, applied when a list arrives after the service
      // is already bound. Example: autoPlayTrack 3 with the service stopped plays track 3 and
      // resets it to -1; autoPlayTrack -1 with autoPlayPending set plays track 0.
      if ((playlist != null) && (audioService != null))
      {
         if (autoPlayTrack >= 0)
         {
            boolean samePlayingList = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() ||
                (audioService.isPaused() && !samePlayingList))
            {
               // Okay to set current track.
               playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
         }
         else if (autoPlayPending)
         {
            boolean samePlayingList = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() ||
                (audioService.isPaused() && !samePlayingList))
            {
               // Okay to play.
               playTrack(0);
            }
         }

         // The pending flag is cleared only when both playlist and service exist, so an early call
         // leaves it for onServiceConnected.
         autoPlayPending = false;
      }
   }

   // Keeps the service's playlist position in step with a newly loaded
   // playlist, then hands that playlist to the service.
   private void audioAdjust(Playlist newPlaylist)
   {
      if ((audioService != null) && (newPlaylist != null))
      {
         Playlist sessionPlaylist = audioService.getPlaylist();

         if (sessionPlaylist != null)
         {
            Playlist.ensureInitialized();

            // When the service still holds the list being replaced, no index recovery is needed;
            // otherwise a service playing a different list is left alone.
            if (!sessionPlaylist.isEqualTo(playlist))
            {
               if (!sessionPlaylist.isSamePlaylist(newPlaylist))
               {
                  return;
               }

               int index = sessionPlaylist.getCurrentIndex();

               // If the service's index is unset or no longer points at its current item, the
               // index is found again in the new list, first by item and then by URI; -1 when
               // nothing matches.
               if ((index == -1) ||
                   !AudioItem.areSame(sessionPlaylist.getItem(index),
                      audioService.getCurrentItem()))
               {
                  AudioItem current = audioService.getCurrentItem();

                  if (current != null)
                  {
                     index = newPlaylist.indexOf(current);

                     if (index == -1)
                     {
                        index = newPlaylist.indexOfUri(current.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }

               // An index that is not valid in the new list is not applied, so the new list keeps
               // its own current index.
               if (newPlaylist.isValidIndex(index))
               {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new list inherits the service's playback state; a service with no list simply
            // receives the new one.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * Track index from the launch intent's AutoPlayTrack extra; -1 means none requested.
    */
   private int autoPlayTrack = -1;

   private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

   private SharedPreferences getAudioPreferences()
   {
      // A preferences file shared under a fixed name, separate from the per-activity
      // getPreferences file used for scroll and track state.
      SharedPreferences preferences = getSharedPreferences(
            "com.mivorio.dev531981.app579990." +
            "AudioActivity",
         Context.MODE_PRIVATE);

      return(preferences);
   }

   /**
    * Falls back from this screen's playlist to the service's mode and then to SEQUENTIAL.
    */
   private Playlist.PlayMode getPlaybackShuffleMode()
   {
      PlayMode shuffleMode = null;

      boolean shouldUseDefault = (shuffleMode == null);

      if (shouldUseDefault)
      {
         if (playlist != null)
         {
            shuffleMode = playlist.playMode;
         }
         else if (audioService != null)
         {
            shuffleMode = audioService.getPlayMode();
         }
         else
         {
            shuffleMode = Playlist.PlayMode.SEQUENTIAL;
         }
      }

      return(shuffleMode);
   }

   private static final String PREFS_LIST_INDEX = "listIndex";

   private void restoreScrollPosition()
   {
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);

      if (preferences != null)
      {
         // Defaults to the first row when nothing has been saved.
         int index = preferences.getInt(PREFS_LIST_INDEX, 0);

         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(index);
         }
      }
   }

   private static final String PREFS_CURRENT_TRACK = "currentTrack";
   private static final String PREFS_PLAYER_STATE = "playerState";

   /**
    * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
    * playback state name and current index; nothing is saved without a layout manager.
    */
   private void saveListState()
   {
      if (layoutManager != null)
      {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (index == RecyclerView.NO_POSITION)
         {
            index = 0;
         }

         // Save prefs using activity's unique name.
         SharedPreferences preferences =
            getPreferences(MODE_PRIVATE);
         if (preferences != null)
         {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
               editor.putInt(PREFS_LIST_INDEX, index);

               if (playlist != null)
               {
                  editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                  editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   private boolean isPlayingCurrentPlaylist()
   {
      // False whenever the service or playlist is missing; otherwise true only when the service's
      // list has the same identity as this one.
      boolean nowPlayingCurrent =
         (audioService != null) &&
         (playlist != null) &&
         playlist.isSamePlaylist(audioService.getPlaylist());

      return(nowPlayingCurrent);
   }

   private boolean isPhoneCapable()
   {
      TelephonyManager manager = (TelephonyManager)
         getSystemService(Context.TELEPHONY_SERVICE);

      // A missing telephony manager counts as phone-capable, so only a device reporting no phone
      // type is refused ringtones.
      return((manager == null) ||
         (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
   }

   private static boolean isExternalStorageMounted()
   {
      return(Environment.MEDIA_MOUNTED.equals(
         Environment.getExternalStorageState()));
   }

   private void updatePlaybackUi()
   {
      // Only acts while the service works on this screen's list; otherwise the controls keep their
      // current state.
      if ((audioService != null) &&
          isPlayingCurrentPlaylist())
      {
         // We are playing the current list, so update the UI to reflect
         // that.
         if (audioService.hasCurrentTrack())
         {
            if (trackTitleView == null)
            {
               setTrackTitle(audioService.getNowPlayingText());
            }

            // A position of -1 is shown as 0:00.
            int pos = audioService.getPosition();

            if (pos != -1)
            {
               setTimeText(TimeFormatter.format(pos));
            }
            else
            {
               setTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
               if (currentTimeView != null)
               {
                  // Starts the once-a-second progress polling while playing.
                  currentTimeView.postDelayed(progressUpdater, 1000L);
               }
            }
         }
         else
         {
            setTimeText("0:00");
         }

         boolean isPlaying = audioService.isPlaying();

         updatePlayPauseButtons(isPlaying);
      }
   }

   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // Exactly one of play and pause is visible: pause only when the service plays this list,
      // play in every other case.
      boolean showPause = isPlaying && isPlayingCurrentPlaylist();

      if (playButton == null)
      {
         playButton = (ImageButton)
            findViewById(R.id.play);
      }

      if (playButton != null)
      {
         playButton.setVisibility(!showPause ? View.VISIBLE : View.GONE);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)
            findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
      }
   }

   private void savePlaylist()
   {
      Intent intent = new Intent(
         "com.mivorio.dev531981.app579990.Radio165099.PlaylistManager.action.SAVE", null,
         this, Radio165099_PlaylistManager.class);

      intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME",
         "Radio165099_playlist.json");

      // The playlist is published to the manager before the SAVE intent is sent, so the service
      // finds it when it handles the request.
      Radio165099_PlaylistManager.setCurrentPlaylist(playlist);

      startService(intent);
   }

   private void showRefreshAction()
   {
      // If the menu does not exist yet, the request is remembered and onCreateOptionsMenu expands
      // the spinner once the item is found.
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      }
      else
      {
         startProgressWhenReady = true;
      }
   }

   private void hideRefreshAction()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      startProgressWhenReady = false;
   }

   /**
    * All of these are false, so the context menu offers only the track-info entry, the share
    * action is removed from the options menu, and the matching context actions do nothing.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = false;
   private boolean shareActionEnabled = false;

   /**
    * Explains the need, then opens the system write-settings screen for this package; the answer
    * comes back through onActivityResult, which retries the pending request if writing is now
    * allowed.
    */
   private void requestWriteSettingsPermission(int requestCode, int selectedIndex)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = selectedIndex;

      String message = getString(
         R.string.write_settings_permission_request);

      showConfirmDialog(message, new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int buttonPressed)
            {
               switch (buttonPressed)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     Intent intent = new Intent(Settings.
                        ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.
                        parse("package:com.mivorio.dev531981.app579990"));
                     startActivityForResult(intent,
                        MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);

                     break;
                  }

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                  {
                     // Cancel button chosen so clear data.
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                     break;
                  }
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
            }
         }
      );
   }

   private boolean canWriteSettings()
   {
      // Before Android M the write-settings permission is granted at install, so only newer
      // versions need the runtime check.
      boolean result = true;

      if (android.os.Build.VERSION.SDK_INT >=
         android.os.Build.VERSION_CODES.M)
      {
         result = android.provider.Settings.System.canWrite(this);
      }

      return(result);
   }

   @Override
   public final void onItemClick(int position)
   {
      // Negative positions, such as a row no longer attached to the list, are ignored.
      if (position < 0)
      {
         return;
      }

      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public final void onCreateContextMenu(android.view.ContextMenu menu,
      int position)
   {
      // The menu item id is the row position and the group id names the action (6 info, 1
      // ringtone, 2 notification, 3 alarm, 4 share), which is how onContextItemSelected finds the
      // track again.
      if ((playlist != null) && (playlist.isValidIndex(position)))
      {
         AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
               R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(
               R.string.audio_context_menu_title);
         }

         if (ringtoneEnabled && isPhoneCapable())
         {
            menu.add(1, position, 0,
               R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled)
         {
            menu.add(2, position, 0,
               R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled)
         {
            menu.add(3, position, 0,
               R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled)
         {
            menu.add(4, position, 0,
               R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int itemId = item.getItemId();

      // An item without an id is not one of this screen's track actions and goes to the base
      // class.
      if (itemId == -1)
      {
         return(super.onContextItemSelected(item));
      }

      int groupId = item.getGroupId();

      // Track info starts by showing the loading dialog; onPrepareDialog then launches the lookup
      // for trackInfoItem.
      if (groupId == 6)
      {
         if (playlist != null)
         {
            AudioItem track = playlist.getItem(itemId);

            if (track != null)
            {
               trackInfoItem = track;
               showDialog(DIALOG_LOADING_TRACK_INFO);
            }
         }

         return(true);
      }

      switch (groupId)
      {
         case 1:
         {
            // Each set-sound action first makes sure system settings can be written, then goes
            // through the storage permission step; the enable flag has to be set for the action to
            // do anything.
            if (ringtoneEnabled)
            {
               if (canWriteSettings())
               {
                  setAsSoundWithPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
               }
               else
               {
                  requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
               }
            }

            break;
         }

         case 2:
         {
            if (notificationEnabled)
            {
               if (canWriteSettings())
               {
                  setAsSoundWithPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, itemId);
               }
               else
               {
                  requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, itemId);
               }
            }

            break;
         }

         case 3:
         {
            if (alarmEnabled)
            {
               if (canWriteSettings())
               {
                  setAsSoundWithPermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, itemId);
               }
               else
               {
                  requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, itemId);
               }
            }

            break;
         }

         case 4:
         {
            if (shareEnabled)
            {
               Intent intent = null;

               // The share text is built from the selected row, falling back to the app name when
               // it comes back empty.
               if (playlist != null)
               {
                  AudioItem track = playlist.getItem(itemId);

                  if (track != null)
                  {
                     String text = buildNowPlayingText(track);

                     if (text.length() == 0)
                     {
                        text = getString(R.string.listening_to,
                           AppUtils.getAppName(this, fallbackIndex));
                     }

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, text);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
               }

               if (intent != null)
               {
                  startActivity(intent);
               }
            }

            break;
         }

         case 11:
         {
            // Download the track and play it when done.
            if (playlist != null)
            {
               AudioItem track = playlist.getItem(itemId);

               if ((track != null) && track.isDownloadable() &&
                   !track.type.isLiveStream())
               {
                  // The play intent is wrapped in a PendingIntent that the cache fires when the
                  // download finishes; it carries the track index, player type 3, playlist id, the
                  // manager's action prefix, the title, and a PendingIntent that reloads the
                  // playlist file. Separate request codes keep the two PendingIntents distinct.
                  int requestCode = RequestCodes.next();
                  Playlist list = playlist;
                  String title = track.title;

                  Intent playIntent = new Intent(
                     "com.mivorio.dev531981.app579990.audio.action.PLAY",
                     null, this, AudioService.class);

                  playIntent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX",
                     itemId);
                  playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE",
                     3);

                  if (list != null)
                  {
                     playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_ID",
                        list.id);
                  }

                  playIntent.putExtra(
                     "com.mivorio.dev531981.app579990.extra.PLAYLIST_MANAGER_PREFIX",
                     Radio165099_PlaylistManager.getActionPrefix());

                  if ((title != null) && !title.isEmpty())
                  {
                     playIntent.putExtra("com.mivorio.dev531981.app579990.extra.TITLE",
                        title);
                  }

                  Intent loadIntent = Radio165099_PlaylistManager.createLoadIntent(this,
                     "Radio165099_playlist.json");
                  playIntent.putExtra(
                     "com.mivorio.dev531981.app579990.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, RequestCodes.next(),
                        loadIntent, 0));

                  PendingIntent service = PendingIntent.getService(this,
                     requestCode, playIntent, 0);

                  // Without a bound cache service the download goes through an explicit DOWNLOAD
                  // intent carrying the same autoplay PendingIntent.
                  if (service != null)
                  {
                     if (cacheService != null)
                     {
                        cacheService.download(track.uri, false, true,
                           service);
                     }
                     else
                     {
                        Intent downloadIntent = new Intent(
                           "com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra(
                           "com.mivorio.dev531981.app579990.extra.FROM_URI",
                           track.uri);
                        downloadIntent.putExtra(
                           "com.mivorio.dev531981.app579990.extra.AUTOPLAY",
                           true);
                        downloadIntent.putExtra(
                           "com.mivorio.dev531981.app579990.extra.AUTOPLAY_INTENT",
                           service);
                        startService(downloadIntent);
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                  }
                  else
                  {
                     Toast.makeText(this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                  }
               }
            }

            break;
         }

         case 12:
         {
            // Download the track without playing it.
            if (playlist != null)
            {
               AudioItem track = playlist.getItem(itemId);

               // Download without playing is only offered for downloadable tracks that are not
               // live streams.
               if ((track != null) && track.isDownloadable() &&
                   !track.type.isLiveStream())
               {
                  if (cacheService == null)
                  {
                     Intent downloadIntent = new Intent(
                        "com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra(
                        "com.mivorio.dev531981.app579990.extra.FROM_URI",
                        track.uri);
                     downloadIntent.putExtra(
                        "com.mivorio.dev531981.app579990.extra.AUTOPLAY",
                        false);
                     startService(downloadIntent);
                  }
                  else
                  {
                     cacheService.downloadFile(track.uri);
                  }
               }
            }

            break;
         }

         case 13:
         {
            // Cancelling needs the bound cache service; without it the action does nothing.
            if ((playlist != null) && (cacheService != null))
            {
               AudioItem track = playlist.getItem(itemId);

               if (track != null)
               {
                  cacheService.cancelDownload(track.uri);
               }
            }

            break;
         }

         case 14:
         case 15:
         {
            playTrack(itemId);

            getEventName();
            getActivityTitleForAnalytics();
            break;
         }

         case 16:
         {
            // Pause and stop are only sent when the row is the current track of the list the
            // service is playing.
            if ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(itemId))
            {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);

               startService(new Intent(audioService.getPauseAction(), null,
                  this, audioService.getClass()));
            }

            break;
         }

         case 17:
         {
            if ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(itemId))
            {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);

               startService(new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass()));
            }

            break;
         }

         case 18:
         {
            if ((audioService != null) && (playlist != null))
            {
               boolean changed = false;

               // Resetting progress also stops playback when the row is the one playing; either
               // way the saved progress goes back to 0 and the rows are redrawn.
               if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                   playlist.isCurrentIndex(itemId))
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.stopPlayback();

                  if (cacheService != null)
                  {
                     cacheService.setProgress(playlist.getUri(itemId), 0);
                  }

                  changed = true;
               }
               else if (cacheService != null)
               {
                  cacheService.setProgress(playlist.getUri(itemId), 0);
                  changed = true;
               }

               if (changed)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }

            break;
         }

         case 19:
         {
            if (playlist != null)
            {
               AudioItem track = playlist.getItem(itemId);

               if (track != null)
               {
                  // Deletion goes through the cache service directly when bound, otherwise through
                  // an explicit DELETE intent.
                  if (cacheService == null)
                  {
                     Intent deleteIntent = new Intent(
                        "com.mivorio.dev531981.app579990.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra(
                        "com.mivorio.dev531981.app579990.extra.FROM_URI",
                        track.uri);
                     startService(deleteIntent);
                  }
                  else
                  {
                     cacheService.deleteCachedFile(track.uri);
                  }
               }
            }

            break;
         }

         default:
         {
            return(super.onContextItemSelected(item));
         }
      }

      return(true);
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Only the write-settings round trip is handled here; if writing is now allowed, the stored
      // request is retried, otherwise it is dropped. The base class always sees the result
      // afterwards.
      if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS)
      {
         if (canWriteSettings())
         {
            if ((pendingRequestCode != -1) &&
                (pendingTrackIndex != -1))
            {
               setAsSoundWithPermission(pendingRequestCode,
                  pendingTrackIndex);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Create the local broadcast manager.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio165099_activity_title);

      ViewStub stub = (ViewStub)
            findViewById(R.id.music_controls);
      if (stub != null)
      {
         // The stub is swapped for the radio controls layout, and NO_ID keeps the inflated root's
         // own id.
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);
         View view = stub.inflate();

         if (view == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      // The buttons exist only after the stub is inflated, so they are looked up after it.
      if (playButton == null)
      {
         playButton = (ImageButton)
            findViewById(R.id.play);
      }

      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)
            findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      if (stopButton == null)
      {
         stopButton = (ImageButton)
            findViewById(R.id.stop);
      }

      if (stopButton != null)
      {
         stopButton.setOnClickListener(this);
      }

      // "Recycler" is the name and ID of the recycler view.
      recyclerView = (RecyclerView)
         findViewById(R.id.recycler);

      // Use this setting to improve performance if you know that changes in
      // content do not change the layout size of the RecyclerView.
      recyclerView.setHasFixedSize(true);

      // Use a linear layout manager.
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Resolved once per instance; -1 means not yet known.
      if (fallbackIndex == -1)
      {
         fallbackIndex = AppUtils.getAppIndex(this);
      }

      boolean gettingTrackInfo = false;

      // A null bundle means a fresh launch; with a bundle, the dialog, title and refresh state
      // saved in onSaveInstanceState are restored below.
      boolean freshLaunch = (savedInstanceState == null);
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean(
            "ShowingTrackInfo");
         lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");

         trackInfoItem = (AudioItem)savedInstanceState.getParcelable(
               "GettingTrackInfo");
         // A saved trackInfoItem means a lookup was running, which also affects the playlist max
         // age below.
         gettingTrackInfo = (trackInfoItem != null);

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
            setTrackTitle(statusText);
         }

         // These flags let the refresh spinner and the refresh item come back in the state they
         // had before recreation.
         startProgressWhenReady = savedInstanceState.getBoolean(
            "StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean(
            "NeedRefreshAction");

         playlistIsExpandable = savedInstanceState.getBoolean(
            "PlaylistIsExpandable");
      }

      boolean fromNotification = false;

      {
         Intent intent = getIntent();

         if (intent != null)
         {
            // Defaults to -1, which means no specific track to start.
            autoPlayTrack = intent.getIntExtra(
                  "AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra(
                  "fromNotification", false);
         }
      }

      // Default auto play to true, but if we launch with the activity
      // intent from a notification, don't auto play.
      autoPlayPending = (freshLaunch && !fromNotification);

      // Unless the manager is already loading or expanding, an expandable playlist is loaded or
      // expanded through the manager service, and any other is built straight from the arrays.
      if (!Radio165099_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistIsExpandable =
            Playlist.isExpandable(this, R.array.Radio165099_track_types,
               R.array.Radio165099_track_files);

         if (playlistIsExpandable)
         {
            needRefreshAction = true;

            // A 24-hour limit is used normally; 0 is passed when a track-info dialog was open or
            // being fetched.
            loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ?
               86400000L : 0L);
         }
         else
         {
            // Non-expandable lists are built straight from the four resource arrays with this
            // screen's folder, id and modes, and shown at once.
            Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);

            expander.folder = "Radio165099/radio_playlist_13";

            Playlist.PlaylistBuilder filled = expander.fromResources(this,
                  R.array.Radio165099_track_files,
                  R.array.Radio165099_track_titles,
                  R.array.Radio165099_track_descriptions,
                  R.array.Radio165099_track_types);

            filled.source = PlaylistSource.AUTOMATIC;

            filled.playMode = getPlaybackShuffleMode();

            filled.repeatMode = RepeatMode.OFF;

            filled.id = getClass().getName();

            playlist = filled.build();

            refreshPlaylistView();
         }
      }
      else
      {
         // While the manager is busy its broadcast will deliver the list; a fresh launch has to
         // work out expandability itself, while a recreated screen keeps the saved values.
         if (freshLaunch)
         {
            // Find out if the playlist is expandable. Save locally so we
            // remember across orientation changes and on refresh.
            needRefreshAction = playlistIsExpandable =
               Playlist.isExpandable(this, R.array.Radio165099_track_types,
                  R.array.Radio165099_track_files);
         }

         if (Radio165099_PlaylistManager.isExpanding(this))
         {
            showRefreshAction();
         }
      }

      // Volume keys on this screen control the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      {
         LinearLayout layout = (LinearLayout)
               findViewById(R.id.contentAdLayout);

         AdManager.loadBanner(this, layout);
      }

      Display display = ((android.view.WindowManager)
            getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null)
      {
         // Stays -1 when no default display is available.
         displayRotation = display.getRotation();
      }

      // Passing -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies
      // real ones.
      applyThemeColor(-1);
   }

   private int displayRotation = -1;

   /**
    * Managed dialogs are created once per id and then prepared by onPrepareDialog on every
    * showDialog; removeDialog discards the instance so the next showDialog creates it again.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch (id)
      {
         case DIALOG_TRACK_INFO:
         {
            LayoutInflater inflater = LayoutInflater.from(this);
            View layout = inflater.inflate(
               R.layout.audio_track_info, null);

            trackInfoView = layout;

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        // Both OK and cancel clear the flag, so a closed dialog is not reopened
                        // after recreation.
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
            break;
         }

         case DIALOG_LOADING_TRACK_INFO:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(
               R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Cancelling the loading dialog interrupts the running lookup and drops its
                  // item, so no info dialog follows.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;

                     removeDialog(DIALOG_LOADING_TRACK_INFO);
                  }
               }
            });

            break;
         }

         default:
         {
            dialog = super.onCreateDialog(id);
            break;
         }
      }

      return(dialog);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // The share icon is pinned to the action bar only when the share action is enabled;
      // otherwise the item is removed.
      if (shareActionEnabled)
      {
         MenuItem item = menu.findItem(R.id.share);

         if (item != null)
         {
            // Force icon to be displayed.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null)
            {
               // Force icon to be displayed.
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // Set up the refresh action view if we need it.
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

      // The base class finishes the menu with searching turned off.
      return super.onCreateOptionsMenu(inflater, menu,
         false); // setSearchable
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      LinearLayout layout = (LinearLayout)
         findViewById(R.id.contentAdLayout);

      // The banner is loaded again once the base class signals a delayed ad load.
      AdManager.loadBanner(this, layout);
   }

   @Override
   public void onDestroy()
   {
      // The lookup task is cancelled and the service reference dropped; unbinding was already done
      // in onStop.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      trackInfoItem = null;

      audioService = null;

      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Handle item selection.
      boolean handled = false;

      switch (item.getItemId())
      {
         case R.id.share:
         {
            String text = "";

            // Share text comes first from the service's current track, skipping the no_track
            // string and adding the URI of a remote item, then from this list's current item, and
            // finally from the app name when nothing else gave text.
            if ((audioService != null) &&
                audioService.hasCurrentTrack())
            {
               String title = audioService.
                  getNowPlayingText();

               if ((title != null) && (title.length() > 0) &&
                   !title.equals(getString(
                      R.string.no_track)))
               {
                  text = getString(R.string.listening_to,
                     title);
               }

               AudioItem audioItem = audioService.getCurrentItem();

               if ((audioItem != null) && audioItem.isRemote())
               {
                  if (text.length() > 0)
                  {
                     text += " ";
                  }

                  text += audioItem.uri;
               }
            }
            else if ((playlist != null) &&
                     (playlist.getCurrentIndex() != -1))
            {
               AudioItem audioItem = playlist.getCurrentItem();

               text = buildNowPlayingText(audioItem);
            }

            if (text.length() == 0)
            {
               text = getString(R.string.listening_to,
                  AppUtils.getAppName(this,
                     fallbackIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            handled = true;
            break;
         }

         case R.id.goto_current_track:
         {
            // Always answers with the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track,
               Toast.LENGTH_LONG).show();

            handled = true;
            break;
         }

         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass());

               startService(intent);
            }

            handled = true;
            break;
         }

         case R.id.refresh:
         {
            // The scroll position is saved before expanding so restoreScrollPosition can return to
            // it once the expanded list is shown.
            saveListState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
         }

         case R.id.repeat_mode_off:
         {
            // Repeat modes are only applied with a playlist present; otherwise the item falls
            // through to the base class.
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.OFF, null);

               handled = true;
            }

            break;
         }

         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.ONE_TRACK, null);

               handled = true;
            }

            break;
         }

         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);

               handled = true;
            }

            break;
         }

         case R.id.shuffle_mode_off:
         {
            setShuffleMode(PlayMode.SEQUENTIAL, null);

            // handled stays false, so the base class also receives the shuffle item after the mode
            // is set.
            handled = false;
            break;
         }

         case R.id.shuffle_mode_on:
         {
            setShuffleMode(PlayMode.SHUFFLE, null);

            handled = false;
            break;
         }

         default:
         {
            break;
         }
      }

      if (!handled)
      {
         handled = super.onOptionsItemSelected(item);
      }

      return(handled);
   }

   @Override
   public void onPause()
   {
      super.onPause();

      // Scroll position and track state are stored each time the screen leaves the foreground.
      saveListState();

      retainingConfig = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case DIALOG_TRACK_INFO:
         {
            // Each section (artist, album, year, stream info, description) shows its heading,
            // divider and text only when its value is non-empty, and hides all three otherwise; an
            // empty title falls back to track_has_no_title.
            if (showingTrackInfo &&
                (trackInfoView != null))
            {
               TextView textView = null;
               View view = null;

               textView = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (textView != null)
               {
                  textView.setText(((trackInfoTitle != null) &&
                                    (trackInfoTitle.length() > 0)) ?
                                      trackInfoTitle :
                     getString(R.string.track_has_no_title));
               }

               view = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
               {
                  if (view != null)
                  {
                     view.setVisibility(View.VISIBLE);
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
                  if (view != null)
                  {
                     view.setVisibility(View.GONE);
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

               view = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView)trackInfoView.findViewById(R.id.album_text);
               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
               {
                  if (view != null)
                  {
                     view.setVisibility(View.VISIBLE);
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
                  if (view != null)
                  {
                     view.setVisibility(View.GONE);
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

               view = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView)trackInfoView.findViewById(R.id.year_text);
               if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
               {
                  if (view != null)
                  {
                     view.setVisibility(View.VISIBLE);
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
                  if (view != null)
                  {
                     view.setVisibility(View.GONE);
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

               view = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
               {
                  if (view != null)
                  {
                     view.setVisibility(View.VISIBLE);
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
                  if (view != null)
                  {
                     view.setVisibility(View.GONE);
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

               view = trackInfoView.
                     findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView)trackInfoView.
                     findViewById(R.id.description_text);
               if ((trackInfoDescription != null) &&
                   (trackInfoDescription.length() > 0))
               {
                  if (view != null)
                  {
                     view.setVisibility(View.VISIBLE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (textView != null)
                  {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);

                     {
                        final ScrollView scroll = (ScrollView)
                           trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null)
                        {
                           // The scroll is posted so it runs after the description is laid out;
                           // scrolling earlier would be clamped to the old height.
                           scroll.post(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 scroll.scrollTo(0, trackInfoScrollY);
                              }
                           });
                        }
                     }
                  }
               }
               else
               {
                  if (view != null)
                  {
                     view.setVisibility(View.GONE);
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

            break;
         }

         case DIALOG_LOADING_TRACK_INFO:
         {
            // This runs every time the loading dialog is shown, including after recreation, so a
            // saved trackInfoItem restarts its lookup.
            final AudioItem item = trackInfoItem;

            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  // No request is made for a URI equal to lastBadStatusUrl; the dialog then opens with
                  // an empty stream section.
                  if (hasNewErrorHtml(item.uri))
                  {
                     trackInfoItem = item;

                     MetadataTask.DownloadListener response = new Radio165099TrackInfoListener(this, item);

                     MetadataTask metadataTask = new MetadataTask(response);

                     trackInfoTask = metadataTask;

                     metadataTask.execute(item.uri);
                  }
                  else
                  {
                     // No point in making the request, we're not going to be
                     // able to handle it.
                     showTrackInfo(item, ShoutcastInfo.empty());
                  }
               }
               else
               {
                  trackInfoItem = item;

                  {
                     TrackInfoCallback response = new Radio165099TrackInfoCallback(this, item);

                     // Asset tracks are read from the APK through an asset file descriptor; any
                     // other track is looked up from its URI by HtmlInfoTask.
                     if (item.isAsset())
                     {
                        AssetInfoTask assetTask = new AssetInfoTask(response);
                        trackInfoTask = assetTask;

                        try
                        {
                           String source = item.uri;
                           // Example: folder "Radio165099/radio_playlist_13" and URI "a.mp3" give
                           // the asset path "Radio165099/radio_playlist_13/a.mp3"; an empty folder
                           // leaves the URI unchanged.
                           String folder = playlist != null ? playlist.folder : "Radio165099/radio_playlist_13";

                           if ((folder != null) && !"".equals(folder))
                           {
                              // Make sure the folder is part of the filename.
                              source = folder + "/" + source;
                           }

                           assetTask.execute(getAssets().openFd(source));
                        }
                        catch (IOException error)
                        {
                           // If the asset cannot be opened, the lookup state is cleared and the
                           // dialog shows the item's title and description only.
                           error.printStackTrace();

                           trackInfoTask = null;
                           trackInfoItem = null;

                           if (mainHandler != null)
                           {
                              mainHandler.post(new Radio165099ShowTrackInfoRunnable(this, item));
                           }
                        }
                     }
                     else
                     {
                        HtmlInfoTask networkTask = new HtmlInfoTask(response);
                        trackInfoTask = networkTask;

                        networkTask.execute(item.uri);
                     }
                  }
               }
            }
            else
            {
               // Without an item there is nothing to look up, so the loading dialog is removed and
               // a toast is shown instead.
               if (mainHandler != null)
               {
                  mainHandler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                        showToast(getString(R.string.unable_to_get_track_info));
                     }
                  });
               }
            }

            break;
         }

         default:
         {
            break;
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return(super.onPrepareOptionsMenu(menu));
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults)
   {
      // A granted result sets the sound for the stored track index; denial or an empty result
      // array does nothing.
      switch (requestCode)
      {
         case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
         {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;
         }

         case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
         {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
         }

         case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
         {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }

            break;
         }

         default:
         {
            // for ActivityCompat#requestPermissions
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      // The pending request is cleared after every result, including codes handled by the base
      // class.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // For expandable playlists the manager's saved status decides the refresh: EXPANDED expands
      // again, SAVED reloads with the 24-hour limit, and any other status does nothing.
      if (playlistIsExpandable)
      {
         AdManager.reset();
         PlaylistStatus status = Radio165099_PlaylistManager.readStatus(this);

         if (status == PlaylistStatus.EXPANDED)
         {
            // Expands the playlist and handles loading the resulting data.
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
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
      // Marks that the instance is being kept for a configuration change; onPause resets the flag.
      retainingConfig = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);

      // The item is only stored while a lookup is pending, so onCreate can tell a running lookup
      // from none.
      if (trackInfoItem != null)
      {
         savedInstanceState.putParcelable(
            "GettingTrackInfo", trackInfoItem);
      }

      savedInstanceState.putString("LastBad7Html", lastBadStatusUrl);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read only while the info dialog is showing; otherwise the previous
      // trackInfoScrollY is left out of the bundle.
      if (showingTrackInfo && (trackInfoView != null))
      {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null)
         {
            trackInfoScrollY = view.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY",
                  trackInfoScrollY);
         }
      }

      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

      savedInstanceState.putBoolean("StartProgressWhenActionReady",
            startProgressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction",
            needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable",
            playlistIsExpandable);

      savedInstanceState.putString("StatusText", statusText);
   }

   /**
    * Together these stop onStart and playTrack from binding twice: bindRequested is set when a
    * bind is issued and both are reset when onStop unbinds.
    */
   private boolean serviceConnected = false;
   private boolean bindRequested = false;
   private PlayerType playerType = PlayerType.STREAM;

   @Override
   public void onStart()
   {
      super.onStart();

      // Read from preferences on every start.
      playerType = PodcastPreferences.getPlayerType(this);

      // Binds with the START action and player type 3 unless a bind is already active or
      // requested.
      if (!serviceConnected && !bindRequested)
      {
         bindRequested = true;

         Intent intent = new Intent("com.mivorio.dev531981.app579990.audio.action.START", null,
            this, AudioService.class);

         intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered only when its field is null; onStop unregisters and nulls
      // them, so every start registers exactly one of each.
      if (audioReceiver == null)
      {
         // Filter for play service broadcasts.
         IntentFilter filter = new IntentFilter(
            "com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED");

         filter.addAction("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev531981.app579990.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev531981.app579990.broadcast.ERROR");

         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver = new AudioServiceReceiver();

         if (audioReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      if (ringtoneReceiver == null)
      {
         // Filter for set ringtone service broadcasts.
         IntentFilter filter = new IntentFilter(
            "com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_SET");

         filter.addAction("com.mivorio.dev531981.app579990.SetRingtoneService.ERROR");

         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();

         if (ringtoneReceiver != null)
         {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null)
      {
         // Filter for playlist manager broadcasts.
         IntentFilter filter = new IntentFilter(
            "com.mivorio.dev531981.app579990.Radio165099.PlaylistManager.broadcast.PLAYLIST_LOADED");

         filter.addAction("com.mivorio.dev531981.app579990.Radio165099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev531981.app579990.Radio165099.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev531981.app579990.Radio165099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev531981.app579990.Radio165099.PlaylistManager.broadcast.ERROR");

         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();

         if (playlistReceiver != null)
         {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Brings the controls up to date if the service is already connected.
      updatePlaybackUi();
   }

   @Override
   public void onStop()
   {
      super.onStop();

      // An expandable list is saved on stop unless the manager is already saving or expanding.
      if (playlistIsExpandable && !Radio165099_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinding happens only after a connection was reported.
      if (serviceConnected)
      {
         unbindService(audioConnection);

         serviceConnected = false;
         bindRequested = false;
      }

      if (audioReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Cached views are cleared so the next layout's views are looked up fresh.
      trackTitleView = null;
      seekBar = null;

      // Collapses the spinner and drops any pending spinner request.
      hideRefreshAction();
   }

   @Override
   protected void onToolbarSwatchReady(int swatch, int textColor)
   {
      // A swatch of -1 means none; the controls background is then left unchanged but the colors
      // are still applied.
      if (swatch != -1)
      {
         swatchColor = swatch;

         LinearLayout layout = (LinearLayout)
            findViewById(R.id.music_controls);

         if (layout != null)
         {
            layout.setBackgroundColor(swatchColor);
         }
      }

      applyThemeColor(textColor);
   }

   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int id = view.getId();

         if (id == R.id.play)
         {
            // Play hands this screen's list to the service and starts its current index, or index
            // 0 without a playlist.
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;

               Intent intent = new Intent(audioService.getPlayAction(),
                  null, this, audioService.getClass());

               intent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX",
                  (playlist != null) ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE",
                  3);

               startService(intent);

               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass());

               startService(intent);
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());

               startService(intent);
            }
         }
         else if (id == R.id.prev)
         {
            // With the service on this list, previous and next go to the service; otherwise only
            // the list's own current index moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist())
            {
               Intent intent = new Intent(audioService.getPrevAction(),
                  null, this, audioService.getClass());

               startService(intent);
            }
            else
            {
               if (playlist != null)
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
                  Toast.makeText(this, R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.next)
         {
            if (isPlayingCurrentPlaylist())
            {
               Intent intent = new Intent(audioService.getNextAction(),
                  null, this, audioService.getClass());

               startService(intent);
            }
            else
            {
               if (playlist != null)
               {
                  playlist.advance(AdvanceReason.MANUAL);

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this,
                     R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the mode
            // getPlaybackShuffleMode reports.
            PlayMode shuffleMode = getPlaybackShuffleMode();

            if (shuffleMode == PlayMode.SEQUENTIAL)
            {
               setShuffleMode(PlayMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(PlayMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
            // there is no playlist.
            RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

            switch (mode)
            {
            case OFF:
               {
                  setRepeatMode(RepeatMode.ONE_TRACK,
                     getString(R.string.repeating_current_song));
                  break;
               }

            case ONE_TRACK:
               {
                  setRepeatMode(RepeatMode.ALL_TRACKS,
                     getString(R.string.repeating_all_songs));
                  break;
               }

            case ALL_TRACKS:
               {
                  setRepeatMode(RepeatMode.OFF,
                     getString(R.string.repeat_is_off));
                  break;
               }

            default:
               {
                  break;
               }
            }
         }
      }
   }

   /**
    * Created with the activity, so posted runnables run on the thread that built the screen; used
    * to run dialog work from lookup callbacks.
    */
   private final Handler mainHandler = new Handler();

   /**
    * True for any non-null URI other than the one stored in lastBadStatusUrl.
    */
   private boolean hasNewErrorHtml(String input)
   {
      // While lastBadStatusUrl is null, any non-null URI passes.
      boolean result = (input != null) &&
                       !input.equals(lastBadStatusUrl);

      return(result);
   }
}
