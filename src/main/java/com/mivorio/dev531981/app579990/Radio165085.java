/*
 * Runs a radio playlist screen: it lists the playlist's tracks in a RecyclerView and drives
 * playback through a bound AudioService, with a bound AudioCacheService handling downloads. The
 * playlist is either built straight from resource arrays or, when expandable, produced by
 * Radio165085_PlaylistManager from LOAD and EXPAND intents whose results come back as local
 * broadcasts that replace the playlist field. onStart binds the audio service and registers three
 * local broadcast receivers, and onStop unbinds and unregisters them. The service connection, the
 * receivers and refreshList between them decide whether the service gets this screen's playlist
 * and whether a track starts playing by itself. Context menu groups start several flows: setting a
 * ringtone behind a chain of permission checks, sharing, showing track info through two managed
 * dialogs, and controlling the cache.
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
 * Acts as the click listener for the play, pause and stop buttons, and as the adapter's item-click
 * and context-menu listener; refreshList passes this activity to the adapter for both roles.
 */
public class Radio165085 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance because it is static; isParentReachable asks it about this activity
     * with the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Each control view field is filled lazily with findViewById when it is still null, so a
     * layout that lacks a control just leaves that field null and the code that uses it skips it.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * recyclerView has no null check in several places (playTrack, the service connection, the
     * state receiver), so onCreate must set it before any of them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Starts as STREAM and is replaced by the value from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 when there is
     * none; onServiceConnected or refreshList consumes it once and puts it back to -1.
     */
    private int autoPlayTrack = -1;
    private static boolean firstRun = true;

    /**
     * Takes the service instance from the binder, brings the service and the activity onto one
     * playlist object where possible, and then acts on any pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If serviceRef.get() returns null, audioService stays null and every later block in
            // this callback is skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // updateControls does nothing unless the service already holds this screen's playlist,
            // so on a first connection the controls may stay unchanged until a later broadcast.
            updateControls();

            // The service is paused on this playlist, so the time label stops toggling its
            // visibility.
            if ((audioService != null) && isPlaylistActive() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            // Both objects are needed to reconcile; when playlist is still null, refreshList does
            // the autoplay after the playlist is loaded.
            if ((playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // The service has no playlist, or an empty one, so it takes this screen's list
                // without being told to autoplay.
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(svcPlaylist);
                    }
                }
                // Autoplay may only take over a stopped service or one paused on another playlist;
                // a service paused on this same list keeps its paused track. After the branch
                // above, playlist may already be the service's own instance, which makes the
                // comparison true.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track request wins over autoStart. Both flags are cleared even when
                // canAutoPlay refuses playback, so each request fires at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStart = false;
                } else if (autoStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * On connection, tells the cache service which data file to use and starts its loader with
     * this screen's own file name; both names are fixed strings.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.startLoaderIfAvailable("Radio165085_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // activityTask is dropped together with the cache binding.
            activityTask = null;
        }
    };

    private LocalBroadcastManager broadcastManager;

    private Playlist playlist;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private ActivityTask activityTask;

    /**
     * Each tick sets the time label to the state held in blinkVisible and then flips the flag, so
     * the label alternates between visible and invisible. The state receiver starts it for
     * Preparing, Playing and Stopped and stops it for Paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every 1000 ms only while the service reports
     * playing, so the loop ends by itself on pause or stop. A position of -1 means no position:
     * the seek bar gets -1 and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // With a seek bar present the loop is posted on it; without one it is posted on
                // the time label, which setTimeText has just looked up.
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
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
     * True only when the activity is created fresh and not from a notification (see onCreate);
     * then track 0 is played once the service and playlist are both ready.
     */
    private boolean autoStart;
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued, so an onStart that comes before onServiceConnected does not
     * bind a second time; onStop resets it after unbinding.
     */
    private boolean bindingRequested = false;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Tints used by applyTheme for the control icons and text until a theme or toolbar swatch
     * replaces them.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * The refresh menu item, or null when there is no menu yet or no refresh action.
     * startProgressWhenReady records a request to animate it that arrived before the menu existed.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;

    /**
     * Last text given to setStatusText, kept even when the title view is missing so it can be
     * saved and restored across recreation.
     */
    private String statusText;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * -1 until onCreate fills it from AppUtils.getAppIndex; the share fallback text passes it to
     * AppUtils.getAppName.
     */
    int accentColor = -1;
    private int displayRotation = -1;

    /**
     * Request code of a pending ringtone action (1 ringtone, 2 notification, 3 alarm) and its row,
     * kept across the permission dialogs and the system settings screen; -1 in both means nothing
     * is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    private boolean needRefreshAction;
    private Toast toast = null;

    /**
     * Saved and restored across recreation. differsFromLastBad compares against it to decide
     * whether a live stream's metadata is fetched over the network or shown empty.
     */
    volatile String lastBadStatusUrl;
    /**
     * Fields from showingTrackInfo to trackInfoScrollY hold the track info dialog's state;
     * onSaveInstanceState writes them and onCreate reads them back, so the dialog content survives
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * These flags gate the ringtone, notification, alarm and share context entries and the share
     * action in the toolbar; when a flag is false its entry is not added, and the selection
     * handlers check it again.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = false;
    private boolean showShareAction = false;

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of stacking up.
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * Looks the view up on first use, and again after onStop has cleared the field.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The text is stored before the view check, so statusText stays current even while the title
     * view cannot be found.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A device without a TelephonyManager counts as having a phone; it returns false only when the
     * phone type is PHONE_TYPE_NONE.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps the three RingtoneManager types to their labels for messages; any other value throws
     * IllegalArgumentException, so callers only pass these three.
     */
    private String getTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Checks, in this order: storage mounted, playlist present, index valid, item not a live
     * stream, and phone present for the ringtone type. The first failure shows a long toast and
     * stops; otherwise SetRingtoneService is started with the item, the playlist folder and the
     * type.
     */
    private void startRingtoneService(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index gives a null item, which leads to the "could not get
                // selected item" toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // A live stream has no file to copy, so it is refused for every type and the
                    // type's label is named in the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio165085.this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds go
                    // ahead without it.
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        if (!isPhoneAvailable()) {
                            Toast.makeText(Radio165085.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent intent = new Intent(Radio165085.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(Radio165085.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio165085.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio165085.this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the pending action before any permission check so that the dialog and
     * onRequestPermissionsResult can act on it later. The request code is the action code itself
     * (1, 2 or 3), which onRequestPermissionsResult maps back to a ringtone type.
     */
    private void setRingtoneWithPermission(int ringtonePermission, int index) {
        pendingPermissionRequest = ringtonePermission;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(Radio165085.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the dialog explains first; OK
            // requests the permission with the stored code, and Cancel or dismissal clears the
            // pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio165085.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio165085.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed: the request goes straight to the system, and the pending
                // fields stay set until the result arrives.
                ActivityCompat.requestPermissions(Radio165085.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtonePermission);
            }
        } else {
            // The storage permission is already granted, so the action runs now: 1 ringtone, 2
            // notification, 3 alarm. These are the same codes as the context menu groups. The
            // pending state is cleared afterwards.
            switch (ringtonePermission) {
                case 1:
                    startRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A color of -1 means "use the toolbar theme's primary colour"; if that theme attribute does
     * not resolve, primaryColor keeps its earlier value. Any other value is used as it is.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int attr = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context themed = ThemeUtils.obtainTheme(this, attr);
                int contrastColor = ThemeUtils.getPrimaryColor(themed);
                primaryColor = contrastColor;
            }
        } else {
            primaryColor = color;
        }
        // The secondary colour defaults to the primary one and only becomes the theme's secondary
        // text colour when the toolbar theme resolves.
        secondaryColor = primaryColor;
        // The toolbar theme is resolved again here even when a colour was given, because the
        // secondary colour always comes from that theme when it exists.
        int attr = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (attr != 0) {
            Context themed = ThemeUtils.obtainTheme(this, attr);
            int secondaryTextColor = ThemeUtils.getAccentColor(themed, primaryColor);
            secondaryColor = secondaryTextColor;
        }

        // All five controls are tinted with primaryColor; the icons use SRC_IN, so only their
        // opaque pixels take the colour.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through
     * Radio165085_PlaylistManager.setCurrentPlaylist just before the service starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev531981.app579990.Radio165085.PlaylistManager.action.SAVE", null, this, Radio165085_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165085_playlist.json");
        Radio165085_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives the service newPlaylist while keeping the service's current track selected. If the
     * service holds a different playlist that is not even the same list as newPlaylist, it returns
     * without changing anything. Example: the service is on a track that sits at index 6 of the
     * new list, so the new list's current index becomes 6.
     */
    private void setPlaylistInService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list already equals the activity's playlist, no index lookup
                // is needed and only the playback state is copied.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = svcPlaylist.getCurrentIndex();
                    // The stored index is used only if it still points at the item the service is
                    // playing; otherwise the current item is searched in the new list by item
                    // first and by URI second, and -1 stays when neither finds it.
                    if ((index == -1) || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1, or one past the new list's end, leaves the new list's own
                    // current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a playlist, its live playback state is copied so the
                // rows show the right state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // The activity sets player type 3 on the service each time it hands over a playlist or
            // a command.
            audioService.playerType = 3;
        }
    }

    /**
     * Refreshes the status text, time and play/pause buttons from the service, but only while the
     * service holds this screen's playlist. The status text is read only when trackTitleView is
     * null, which is the case after playTrack or onStop cleared it.
     */
    private void updateControls() {
        if ((audioService != null) && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                // A position of -1 means the service has none yet, shown as "0:00".
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                // Starts the once-a-second progress loop; the loop stops itself when playback
                // does.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayButtons(playing);
        }
    }

    /**
     * True for any non-null URL other than the last recorded bad one; a null URL gives false.
     */
    private boolean differsFromLastBad(String url) {
        return (url != null) && !url.equals(lastBadStatusUrl);
    }

    /**
     * Can be called from a background task's callback, so it clears the task fields at once and
     * posts the UI work to the main-thread handler. There it closes the progress dialog, builds
     * the fields for the info dialog and shows it.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText;
                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance
                    // means "no server data".
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        // Example: a song title "Hits" and title "Radio One" gives "Radio One", a
                        // blank line, then "Hits". An online value of 0 is shown as offline.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + info.getSongTitle() : item.title;
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        // The listeners line takes two values, the current and the unique listener
                        // counts, in that order.
                        sb.append(lineSep).append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(lineSep).append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(lineSep).append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(lineSep).append(getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcastText = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // This path has no artist, album or year, so those sections of the dialog are
                    // hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * The same listener is given to OK and Cancel, so callers switch on the button id; a back
     * press or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Priority: the activity's playlist, then the service's play mode, then SEQUENTIAL when there
     * is neither.
     */
    private Playlist.PlayMode getCurrentPlayMode() {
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
     * Applies the mode to the service and to the activity's playlist, stores the enum name under
     * "REPEAT_MODE" in the audio preferences with a blocking commit, and shows message when it is
     * not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's playlist, which may be one
     * and the same object, and stores the enum name under "PLAYLIST_MODE".
     */
    private void setPlayMode(Playlist.PlayMode playMode, String message) {
        if (playlist != null) {
            playlist.playMode = playMode;
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.playMode = playMode;
        }
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", playMode.name());
                e.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing on this screen's
     * playlist, play in every other case, including playback of another list.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean shouldPause = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share sentence for an item. Example: title T with artist R and no album or year
     * gives "T (R)", and a remote item then gets " " and its URI added. With no title the URI
     * alone is used, or an empty string when there is no URI; the result is always wrapped in the
     * listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                shareText = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The album comes first when present, then the artist, then the year, joined with
                // ", " inside one pair of parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    shareText = title + " (";
                    if (hasAlbum) {
                        shareText += album;
                        if (hasArtist) {
                            shareText += ", " + artist;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasArtist) {
                        shareText += artist;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }
                // A remote item also gets its URL appended after a space.
                if (item.isRemote()) {
                    // The space is added only when there is text before it, so an item's URI never
                    // starts with a blank.
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else {
                String filename = item.uri;
                if ((filename != null) && (filename.length() > 0)) {
                    shareText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Set
            } else if ("com.mivorio.dev531981.app579990.SetRingtoneService.ERROR".equals(action)) {
                // Error
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player controls from service broadcasts. Every broadcast is ignored unless the
     * service holds this screen's playlist, so playback of another list does not touch this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED".equals(action)) {
                // State changed
                String state = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.STATE");
                // The PLAYER_TYPE extra is read, but no branch below depends on it.
                intent.getIntExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, since valueOf accepts only
                // those names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;

                    // Preparing shows the pause button and a blinking "0:00" with the seek bar at
                    // zero while the stream buffers.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Stopped looks the seek bar up again, because onStop clears the field, then
                    // resets it to zero and shows play.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The status is blanked unless it currently shows the no_track text, which
                        // is left in place.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;

                    default:
                        break;
                }
                // After any state change the adapter rebinds every row, so each row reflects the
                // new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED".equals(action)) {
                // Position changed
                if (seekBar != null) {
                    // A missing position extra counts as 0; the time label is updated with or
                    // without a seek bar.
                    int position = intent.getIntExtra("com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows no_track. When the service is stopped and the status
                // is not no_track, the text is blanked; for example, a stopped service sending "Y"
                // while the status shows "X" leaves an empty status.
                String progress = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.NOW_PLAYING_TEXT");
                if ((progress == null) || (progress.length() == 0)) {
                    progress = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    progress = "";
                }
                setStatusText(progress);
            } else if ("com.mivorio.dev531981.app579990.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed
            } else if ("com.mivorio.dev531981.app579990.broadcast.ERROR".equals(action)) {
                // Error from audio service
                String err = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.ERROR_MESSAGE");
                // A broadcast error without a message leaves the status unchanged.
                if (err != null) {
                    setStatusText(err);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the playlist
     * field and is passed to the service, a missing file starts an expansion, and an expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app579990.Radio165085.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service was on the
                // old list or had no list at all.
                boolean isAudioPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded list always starts with repeat OFF, but keeps the play mode the screen
                // had before the swap.
                Playlist.RepeatMode playlistRepeat = Playlist.RepeatMode.OFF;
                Playlist.PlayMode playlistShuffle = getCurrentPlayMode();
                Playlist loadedPlaylist = Radio165085_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeat;
                    playlist.playMode = playlistShuffle;
                    setPlaylistInService(playlist);
                    // The adapter is updated and any pending autoplay handled before the loaded
                    // list is written back to its file.
                    refreshList();
                    savePlaylistFile();
                    // When the service had no list or the old one, it is switched to the new list
                    // even if setPlaylistInService returned early.
                    if (isAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateControls();
                    // If the service is paused on the new list, the time label stops blinking,
                    // just as on a fresh connection.
                    if (audioService != null && isPlaylistActive()) {
                        final AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app579990.Radio165085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app579990.Radio165085.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except that the manager is asked to save after
                // expanding, so the list is not saved here.
                boolean isAudioPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode playlistRepeat = Playlist.RepeatMode.OFF;
                Playlist.PlayMode playlistShuffle = getCurrentPlayMode();
                Playlist loadedPlaylist = Radio165085_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeat;
                    playlist.playMode = playlistShuffle;
                    setPlaylistInService(playlist);
                    refreshList();
                    if (isAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531981.app579990.Radio165085.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Saved - do nothing
            } else if ("com.mivorio.dev531981.app579990.Radio165085.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistManager error
                String statusString = intent.getStringExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING acts, by stopping the refresh animation; every other
                    // status is ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Plays the row at index. The item is taken from the adapter, so a row with no item, or a
     * service that is not yet bound, leaves the service untouched even though the playlist's
     * current index has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The service is started before it is bound, so playback goes on after the activity
            // unbinds in onStop.
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio165085.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the field makes the next updateControls read the now-playing text from the
            // service.
            trackTitleView = null;
            // Binds with the same play intent when no connection exists yet; the connection then
            // runs updateControls, otherwise it is called here right away.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView's -1 for "no position", are ignored.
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
     * Ids for the managed dialogs that showDialog and removeDialog handle: 2 shows the info, 3
     * shows the progress while info is fetched.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The info dialog's view is kept in trackInfoView so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position; OK and cancel both clear showingTrackInfo.
     * The progress dialog's cancel also cancels the fetch and removes the dialog, so the next
     * showDialog builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a fetch is running; a cancel after the result arrived
                        // leaves the dialog to showTrackInfo's removeDialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time showDialog is called. For the info dialog it fills each section and hides the
     * heading, divider and text of every empty one. For the progress dialog it starts the fetch
     * that fits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title string rather than a blank
                        // line.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after the new text is laid out;
                            // restoring it right away would scroll within the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // trackInfoItem is set by the context menu, or restored in onCreate when a fetch
                // was running before recreation.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // One callback serves the asset and HTML tasks; live streams get their own
                    // listener type instead.
                    TrackInfoCallback listener = new Radio165085TrackInfoCallback(this, item);

                    // A live stream whose URL matches the last bad one skips the network and shows
                    // the dialog at once with empty server data.
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            trackInfoItem = item;
                            MetadataTask task = new MetadataTask(new Radio165085TrackInfoListener(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String filename = item.uri;
                                // Asset paths are relative to the playlist folder. Example: URI
                                // "a.mp3" in folder "Radio165085/radio_playlist_4" opens
                                // "Radio165085/radio_playlist_4/a.mp3"; a null or empty folder
                                // opens the URI as it is.
                                String folder = playlist != null ? playlist.folder : "Radio165085/radio_playlist_4";
                                if ((folder != null) && !("".equals(folder))) {
                                    filename = folder + "/" + filename;
                                }
                                task.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio165085ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            HtmlInfoTask task = new HtmlInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch, for example after the state was cleared, an error
                    // runnable is posted instead.
                    if (handler != null) {
                        handler.post(new Radio165085TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Keys in the activity's private preferences (getPreferences) for the list scroll position,
     * the playback state and the current track.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * A missing entry scrolls to position 0.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible, along with the
     * playlist's state and index. Nothing is written when there is no layout manager.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor e = sp.edit();
                if (e != null) {
                    e.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        e.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        e.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Binds the audio service once per start/stop cycle and registers each receiver only when its
     * field is null, so a repeated onStart does not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Radio165085.this);

        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("com.mivorio.dev531981.app579990.audio.action.START", null, Radio165085.this, AudioService.class);
            // Player type 3 is the same playerType value that this class always sets on the
            // service.
            intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
            // Binding alone, with BIND_AUTO_CREATE, creates the service without starting it;
            // playback commands later start it through startService.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531981.app579990.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531981.app579990.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app579990.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app579990.Radio165085.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app579990.Radio165085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app579990.Radio165085.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app579990.Radio165085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app579990.Radio165085.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Builds the controls and the list, restores the saved dialog and status state, and picks the
     * playlist source. The list may stay empty until a playlist manager broadcast arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio165085_activity_title);

        // The ViewStub is replaced by the radio controls layout; setInflatedId(View.NO_ID) keeps
        // the inflated layout's own id, and a failed inflate hides the stub.
        ViewStub controlPanel = (ViewStub) findViewById(R.id.music_controls);
        if (controlPanel != null) {
            controlPanel.setLayoutResource(R.layout.radio_controls);
            controlPanel.setInflatedId(View.NO_ID);
            if (controlPanel.inflate() == null) {
                controlPanel.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAppIndex(Radio165085.this);
        }

        boolean showTrackInfo = false;
        // A saved trackInfoItem means a fetch was running, so it counts as showing info, which
        // also makes the playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status is pushed to the title view right away; later broadcasts may
            // replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 means no specific track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is only considered on a fresh launch that did not come from a notification.
        autoStart = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle, an expandable list is loaded from its saved file, and a fixed
        // list is built in place from the four resource arrays.
        if (!Radio165085_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio165085_track_types,
                    R.array.Radio165085_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000); the manager is passed 0 instead
                // while track info is being restored.
                long maxAgeMillis = 86400000L;
                if (showTrackInfo) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio165085/radio_playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio165085_track_files,
                        R.array.Radio165085_track_titles,
                        R.array.Radio165085_track_descriptions,
                        R.array.Radio165085_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.playMode = getCurrentPlayMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class name, the same id expandPlaylist gives the lists it builds.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // refreshList gives the list to the adapter and, if the service is already bound,
                // handles any autoplay.
                refreshList();
            }
        } else {
            // The manager is busy: only a fresh start recomputes expandability, while a recreated
            // activity keeps the restored flags. An expansion in progress resumes the refresh
            // animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio165085_track_types,
                        R.array.Radio165085_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio165085_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(Radio165085.this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyTheme for the toolbar theme colours until onToolbarSwatchReady supplies
        // swatch colours.
        applyTheme(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A bgColor of -1 keeps the current control background; the text colour goes to applyTheme,
     * where -1 again means "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int swatchBodyTextColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(swatchBodyTextColor);
    }

    /**
     * The group id of each entry encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the item id carries the row, which onContextItemSelected reads back. Invalid
     * rows get no menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int rowIndex) {
        if ((playlist == null) || !playlist.isValidIndex(rowIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(rowIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in startRingtoneService.
        if (showRingtoneMenu && isPhoneAvailable()) {
            menu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationMenu) {
            menu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            menu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            menu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the row from the item id and the action from the group id. A row of -1 or an unknown
     * group goes to super; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int rowIndex = item.getItemId();
        if (rowIndex != -1) {
            switch (item.getGroupId()) {
                case 6:
                    // Track info
                    AudioItem trackItem = playlist != null ? playlist.getItem(rowIndex) : null;
                    if (trackItem != null) {
                        // The item must be stored before showDialog, because onPrepareDialog reads
                        // it to start the fetch.
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    break;

                case 2:
                    // Each ringtone kind first needs the system write-settings permission; when it
                    // is missing, askWriteSettings sends the user to the settings screen and
                    // onActivityResult resumes the flow from there.
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, rowIndex);
                        } else {
                            askWriteSettings(2, rowIndex);
                        }
                    }
                    break;
                case 1:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, rowIndex);
                        } else {
                            askWriteSettings(1, rowIndex);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, rowIndex);
                        } else {
                            askWriteSettings(3, rowIndex);
                        }
                    }
                    break;
                case 4:
                    Intent shareIntent = null;
                    if (showShareMenu) {
                        if (playlist != null) {
                            AudioItem listItem = playlist.getItem(rowIndex);
                            if (listItem != null) {
                                String shareText = getListeningText(listItem);

                                // An empty text falls back to a sentence naming the app.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(Radio165085.this, accentColor));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Radio165085.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio165085.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 11:
                    // Download the track and play it once it is cached
                    if (playlist != null) {
                        // Downloads the item and plays it once cached: a PLAY PendingIntent for
                        // the audio service carries the row, player type, playlist id, manager
                        // prefix, title and a PendingIntent that reloads the saved playlist file.
                        // Live streams and items that cannot be downloaded are ignored.
                        AudioItem listItem = playlist.getItem(rowIndex);
                        if ((listItem != null) && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from RequestCodes.next,
                            // so Android does not match it with an earlier one built from an equal
                            // intent and hand back the old extras.
                            int cacheNotificationRequestCode = RequestCodes.next();
                            String trackTitle = listItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev531981.app579990.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", rowIndex);
                            playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_MANAGER_PREFIX", Radio165085_PlaylistManager.getActionPrefix());

                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev531981.app579990.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Radio165085_PlaylistManager.createLoadIntent(this, "Radio165085_playlist.json");
                            int loadRequestCode = RequestCodes.next();
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, cacheNotificationRequestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the same PendingIntent starts the
                                // service.
                                if (cacheService != null) {
                                    cacheService.download(listItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", listItem.uri);
                                    intent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY_INTENT", pendingIntent);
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

                // Download without playing; it uses the same live-stream and downloadable checks
                // as the group above.
                case 12:
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(rowIndex);
                        if ((listItem != null) && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", listItem.uri);
                                intent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadFile(listItem.uri);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem listItem = playlist.getItem(rowIndex);
                        if (listItem != null) {
                            cacheService.cancelDownload(listItem.uri);
                        }
                    }
                    break;

                // Deleting works either way: through the bound service, or with a DELETE intent
                // that starts it.
                case 19:
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(rowIndex);
                        if (listItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", listItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(listItem.uri);
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(rowIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop only act when the row is the current track of the service's
                // playlist and that playlist is this screen's.
                case 16:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(rowIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(rowIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Resets a row's saved progress to 0. If the row is playing on this list, playback
                // stops first. The rows are redrawn only when something changed, which needs a
                // bound cache service unless the row was playing.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean recycle = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex);
                        boolean changed = false;
                        if (recycle) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(rowIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(rowIndex), 0);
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

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio165085_activity_title);
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by askWriteSettings. If
     * writing is now allowed, the stored action resumes at the storage permission step; otherwise
     * it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Saves the dialog, fetch and status state that onCreate reads back. The scroll position is
     * read from the live dialog only while it is showing; otherwise no position is written and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Coming back to an expandable list re-syncs with the manager's last status: EXPANDED expands
     * again and SAVED reloads the file with the 24-hour max age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio165085_PlaylistManager.readStatus(Radio165085.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Builds a list that holds only the folder, modes and id and hands it to the manager as a
     * template, then starts EXPAND with the resource array ids and asks for the result to be saved
     * to the same JSON file that loadPlaylist reads.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app579990.Radio165085.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio165085_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio165085/radio_playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playMode = getCurrentPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio165085_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165085_track_files);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165085_track_titles);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165085_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165085_track_types);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165085_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // Starts the refresh item's progress, or remembers to do so once the menu item exists
    private void startRefreshAnimation() {
        // startProgressWhenReady ends up true exactly when the menu item did not exist yet, so
        // onCreateOptionsMenu can start the animation later.
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the refresh item if it exists and cancels any pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so restoreListPosition can return to the same rows.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, cancels the
     * cache sync, unbinds the audio service, and unregisters all three receivers. Clearing the
     * view fields makes the next lookups run findViewById again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio165085_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            // bindingRequested is reset along with serviceBound, so the next onStart binds again.
            serviceBound = false;
            bindingRequested = false;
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

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running info fetch and drops the service reference before the activity goes.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * With the share action enabled it is always shown as an icon; otherwise it is removed. A
     * refresh item is kept only when the list can be refreshed, and a pending refresh animation
     * starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share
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

        // Refresh
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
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

    /**
     * A named preferences file that holds the repeat and play modes; it is separate from the
     * activity's getPreferences file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev531981.app579990.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gives the playlist to the adapter, creating the adapter on the first call, restores the
     * scroll position, and then repeats the connection callback's autoplay rules when the service
     * is already bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Update the adapter
        if (recyclerView.getAdapter() == null) {
            // The activity is passed twice, as the item-click listener and as the context-menu
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, Radio165085.this, Radio165085.this,
                    playlist, R.layout.audio_list_row_radio165085));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay only takes over when the service is stopped, or paused on a different
                // playlist, so a paused track of this same list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no track requested and no autoStart, it returns here and leaves the flags
                // as they are.
                if (!autoStart) {
                    return;
                }
                boolean isAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylist)) {
                    playTrack(0);
                }
            }
            // Both autoplay paths clear autoStart, so track 0 is played at most once per launch.
            autoStart = false;
        }
    }

    /**
     * Asks the manager to load the saved JSON file, using the given max age in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev531981.app579990.Radio165085.PlaylistManager.action.LOAD", null,
                Radio165085.this, Radio165085_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165085_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Handles the options menu; any case that leaves retCode false also passes the item to super,
     * as the shuffle entries do even after applying their mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retCode = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio165085.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Shares the service's current title, with the URL appended for remote items, or the
            // selected playlist item. "No track" is never used as a title.
            case R.id.share:
                // Uses the service's now-playing text when the service has a track, otherwise the
                // playlist's current item.
                String trackTitle = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if ((serviceTitle != null) && (serviceTitle.length() > 0) &&
                            !serviceTitle.equals(getString(R.string.no_track))) {
                        // normal playing track
                        trackTitle = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackTitle = getListeningText(audioItem);
                }

                String shareText = trackTitle;

                // With nothing to share, the sentence names the app instead.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(Radio165085.this, accentColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.PlayMode.SEQUENTIAL, null);
                retCode = false;
                break;

            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.PlayMode.SHUFFLE, null);
                retCode = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat entries need a playlist; without one they fall through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    retCode = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    retCode = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    retCode = false;
                }
                break;

            case R.id.stop:
                // Stop only sends the command when the service is bound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio165085.this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                retCode = false;
                break;
        }
        return retCode || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the service this screen's playlist and starts the current index, or 0
                // when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Radio165085.this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio165085.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio165085.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Previous and next go to the service while it holds this playlist; otherwise they
                // only move the local list's current index and redraw the rows, without playing
                // anything.
                case R.id.prev:
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, Radio165085.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio165085.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Radio165085.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio165085.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new
                // state.
                case R.id.indicator_shuffle:
                    Playlist.PlayMode playMode = getCurrentPlayMode();
                    if (playMode == Playlist.PlayMode.SEQUENTIAL) {
                        setPlayMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlayMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; without a playlist it starts
                // from OFF, so the first tap picks ONE_TRACK.
                case R.id.indicator_repeat:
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
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Before Android M no runtime write-settings permission exists, so it is treated as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending action and asks the user to open the system screen that grants
     * write-settings to this package; the result returns to onActivityResult with code 50, and
     * Cancel or dismissal clears the pending state.
     */
    private void askWriteSettings(final int ringtonePermission, final int index) {
        pendingPermissionRequest = ringtonePermission;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app579990"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission and map to the ringtone, notification and
     * alarm types. An empty result array, which a cancelled request can return, counts as a
     * denial. The pending state is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * When the delayed ad load fires, the banner is loaded into the same content layout that
     * onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(Radio165085.this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * On a background thread, brings the cache service's per-item records in line with network
     * availability and with what the audio service is playing, then redraws the rows on the main
     * thread if any record changed. The loop checks isCancelled for each item, so a cancel from
     * onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio165085 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean networkAvailable = NetworkState.isConnected();
                boolean wifiAvailable = NetworkState.isWifiConnected();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, items are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem serviceItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentlyPlaying = item.isSameAs(serviceItem);
                            boolean downloaded = activity.cacheService.isDownloaded(url);
                            if (downloaded) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A locked entry stays locked only while the network is up and its
                                // cached file still exists; otherwise it is unlocked.
                                if (cacheItem.locked) {
                                    if (!(networkAvailable && ((activity.cacheService != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()))) {
                                        activity.cacheService.setLocked(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkAvailable && ((activity.cacheService != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.cacheService.setLocked(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only on Wi-Fi, and never for live
                                // streams.
                                if (wifiAvailable && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // May be playing or streaming
                                    if (!playing || !currentlyPlaying) {
                                        // An item marked as playing or streaming that is not the
                                        // service's current item is set to STOPPED.
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while it
                            // plays, or PAUSED when paused; a stopped current item keeps its
                            // record.
                            if (playing && currentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        // Streaming
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        // Playing
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the locking rules run; playback states are
                    // left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean downloaded = activity.cacheService.isDownloaded(url);
                            if (downloaded) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.locked) {
                                    if (networkAvailable && ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        // A locked entry with network and an existing file skips
                                        // straight to the next item.
                                        continue;
                                    }
                                    activity.cacheService.setLocked(url, false);
                                    changed = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkAvailable && ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.cacheService.setLocked(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread; the Boolean from doInBackground decides
            // whether the rows are redrawn, unless the task was cancelled.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
