/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService to play, pause, stop
 * and step through it, keeping the time label and the play/pause buttons in step with the service.
 * The playlist is built at once from resource arrays or, when those need expanding, is loaded or
 * expanded by Radio165084_PlaylistManager, which answers through local broadcasts that
 * PlaylistManagerReceiver turns into a playlist shared with the service. Binding and the three
 * receivers start in onStart and end in onStop, so service updates reach the screen only in
 * between. Row context menus lead through permission steps to SetRingtoneService, to sharing, to
 * AudioCacheService downloads, or to a track-info fetch shown in two dialogs.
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
 * Receives clicks from its own control buttons and, through the interfaces below, row clicks and
 * row context-menu requests; it is passed to PlaylistAdapter three times when
 * refreshPlaylistAdapter first creates the adapter.
 */
public class Radio165084 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Both are created in onCreate; saveListState and restoreListPosition use the layout manager
     * to keep the first fully visible row across pauses.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only in serviceConnection.onServiceConnected and cleared in onDestroy, so it is null
     * until the first bind completes; methods that use it first test for null or go through
     * isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; while it is still null, the download and delete actions
     * start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * serviceBound is true only between onServiceConnected and unbind or disconnect. bindRequested
     * marks a bind already issued, so onStart does not bind a second time while the first is still
     * pending; onStop clears both together after unbindService.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Tracks the cache service binding; it is cleared, together with cacheBinding, when the cache
     * service disconnects.
     */
    private boolean cacheBound;
    private ActivityTask cacheBinding;
    /**
     * True when the resource track list must be expanded by the playlist manager rather than built
     * directly. It decides between loading and building in onCreate, whether onStop saves and
     * whether onRestart reloads, and it survives recreation through the saved state bundle.
     */
    private boolean playlistExpandable;

    private static boolean firstRun = true;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. The first of
     * refreshPlaylistAdapter or onServiceConnected that has both a playlist and the service
     * consumes it and clears it, whether or not playback actually starts.
     */
    private boolean autoPlayOnStart;
    private boolean configRetained;
    /**
     * Captured from the default display in onCreate; it stays -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. When it
     * is set it wins over autoPlayOnStart, and it is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Shared by every instance of this activity and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * App index from AppUtils, filled lazily in onCreate while still -1; the share actions use it
     * to fetch the app name for their fallback text.
     */
    int themeId = -1;
    private int swatchColor;
    /**
     * Last text handed to setTitleText, kept even when the title view is missing so
     * onSaveInstanceState can store it. The Stopped handling compares it with the no_track string
     * before clearing the title.
     */
    private String statusText;
    /**
     * refreshItem is the refresh action found in onCreateOptionsMenu, or null when needRefresh
     * removed it. refreshSpinning remembers a spin asked for before the item existed, and
     * needRefresh decides whether the refresh item is shown at all.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needRefresh;
    /**
     * Each flag gates both the matching context-menu entry and the matching case in
     * onContextItemSelected, so an entry acts only if its flag is true both when the menu is built
     * and when the item is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareVisible = false;

    /**
     * Action code (1 ringtone, 2 notification, 3 alarm) and row position kept across the
     * explanation dialog, the system permission prompt and the write-settings screen. A -1 in
     * either means nothing is pending, and each exit path of those steps resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Each receiver is created and registered with broadcastManager in onStart, then unregistered
     * and set to null in onStop; null means not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * True while the track info dialog (id 2) should be shown; it is saved and restored across
     * recreation and cleared by that dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may swap in the service's own instance when both
     * are the same playlist, after which changes to index or mode are seen by both sides.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Views looked up lazily on first use. onStop sets trackTitleView and seekBar back to null so
     * they are found again, and clearing trackTitleView also lets updatePlaybackUi refresh the
     * title once.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState while the
     * dialog shows and reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Content view of dialog 2, created in onCreateDialog and filled in onPrepareDialog; null
     * until that dialog is first created.
     */
    private View trackInfoView;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Starting colors until applyToolbarColor runs; accentColor tints the control icons and the
     * title and time labels.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;

    /**
     * Item whose track info is being fetched, set before showDialog(3) and cleared when the result
     * is shown or the fetch is cancelled. It is saved as a parcelable, so a fetch interrupted by
     * recreation counts as pending in onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running metadata, asset or HTML info task, kept so the progress dialog's cancel and
     * onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * A live stream whose URI equals this value skips the stream metadata fetch; it is volatile
     * and is stored under the "LastBad7Html" key across recreation.
     */
    volatile String lastBadStatusUrl;

    /**
     * Next visibility the blinker gives the time label; it flips on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, which happens on the main thread, so runnables
     * posted to it from info callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Helper routines
    //
    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed analytics type for this screen.
        return "Radio";
    }

    private static String getAnalyticsEventName() {
        // Lower-cases the type and appends a suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource as the toolbar title set in onCreate.
        return getString(R.string.Radio165084_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the key "material".
        return helper.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Content view for this screen; onCreate later inflates the music_controls stub inside it.
        setContentView(R.layout.audio_main);
    }

    private SharedPreferences getPrefs() {
        // A fixed, private preferences file holds PLAYLIST_MODE and REPEAT_MODE; it is separate
        // from getPreferences, which holds the list position and playback state.
        return getSharedPreferences("com.mivorio.dev531981.app579990.AudioActivity", Context.MODE_PRIVATE);
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false.
        boolean mounted;
        String state = Environment.getExternalStorageState();
        mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    /**
     * Stores the code and position first so the dialog, the permission result and onActivityResult
     * can all find them. With storage permission already granted the action runs at once;
     * otherwise the permission is asked for with requestCode as the request code, so
     * onRequestPermissionsResult tells the three actions apart by the same 1, 2 and 3.
     */
    private void handleStorageAction(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        boolean granted = (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
        if (!granted) {
            // True when the permission was refused before, so an explanation dialog comes first
            // and the request is made only if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the argument, so the code stored at
                                // the top of this method is the one sent.
                                ActivityCompat.requestPermissions(Radio165084.this, new String[]{permission},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the pending action.
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
                return;
            }

            // Without a rationale to show, the system prompt is raised directly.
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        } else {
            // Request codes: 1 ringtone, 2 notification sound, 3 alarm sound
            switch (requestCode) {
                // For example code 2 with position 5 sets row 5 as the notification sound.
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after running so a later permission or settings result cannot replay the
            // same action.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    private boolean canWriteSettings() {
        boolean granted = true;
        // Before API 23 there is no runtime write-settings grant, so the default true stands.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing with back or an outside touch goes to cancelListener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Made once with empty text; setText below supplies each message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 uses the toolbar theme's primary text color; if the theme gives no style, the default
     * accent is kept. The text color is derived from the theme with the accent as fallback.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int styleId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                // The toolbar theme's primary color becomes both the working color and the accent;
                // a style id of 0 leaves the accent at its earlier value.
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, styleId));
                accentColor = toolbarColor;
            }
        } else {
            accentColor = toolbarColor;
        }
        // Text color starts as the accent and is replaced by the theme's accent color, with the
        // accent as that lookup's fallback, when a toolbar theme resolves.
        toolbarTextColor = accentColor;
        int styleId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, styleId), accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps the icon's shape and fills it with the accent color.
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service exists, the activity has a playlist and isSamePlaylist
        // matches the service's playlist; callers use it both as a service null check and as a
        // test that this screen owns playback.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the mode on the activity playlist, then on the service's playlist, then stores its enum
     * name under PLAYLIST_MODE with a synchronous commit. The options-menu cases pass a null toast
     * and change mode silently; the shuffle indicator passes a message.
     */
    private void setPlaylistMode(Playlist.PlayMode mode, String toast) {
        if (playlist != null) {
            playlist.playMode = mode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.playMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Prefers the activity playlist's mode, then the service's, then SEQUENTIAL; the stored
     * PLAYLIST_MODE preference is not read here.
     */
    private Playlist.PlayMode getPlaylistMode() {
        Playlist.PlayMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playMode;
            } else if (audioService != null) {
                mode = audioService.getPlayMode();
            } else {
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Updates the service before the activity playlist and then stores the enum name under
     * REPEAT_MODE; mode must not be null because name() is called on it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int dominantSwatch, int swatch) {
        // A dominant swatch of -1 leaves the controls' background as it is; the second swatch goes
        // to applyToolbarColor, where -1 means take the color from the toolbar theme.
        if (dominantSwatch != -1) {
            swatchColor = dominantSwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(swatch);
    }

    private boolean isNotLastBadStatusUrl(String url) {
        // A null URL counts as bad, so a live stream with no URI goes straight to empty info in
        // onPrepareDialog.
        return url != null && !url.equals(lastBadStatusUrl);
    }

    /**
     * Builds "title (artist, album, year)" leaving out empty parts, adds the URI for remote items
     * and wraps the result in the listening_to string. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)"; with only a year it gives "Song (1999)". With no
     * title the URI alone is used, and it is not appended a second time.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Brackets appear only when at least one of artist, album or year is non-empty;
                // otherwise the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlayingText += album;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText += title;
                }
                // For a remote item "Song (A)" becomes "Song (A) " followed by the URI.
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, limited by maxAgeMillis;
     * the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;
        intent = new Intent("com.mivorio.dev531981.app579990.Radio165084.PlaylistManager.action.LOAD", null, this,
                Radio165084_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165084_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other type throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        int resId = 0;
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        typeName = getString(resId);
        return typeName;
    }

    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so only a confirmed PHONE_TYPE_NONE blocks
        // setting a ringtone.
        boolean phone = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return phone;
    }

    /**
     * Checks, in order, external storage, the playlist, the row index, live streams and, for the
     * ringtone type only, phone support; each failure shows a long toast and returns. On success
     * the item, the playlist folder and the type go to SetRingtoneService, whose broadcasts return
     * to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(Radio165084.this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(Radio165084.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        // An out-of-range position leaves the item null and ends in the error toast below.
        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }
        if (audioItem == null) {
            Toast.makeText(Radio165084.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        else if (audioItem.type.isLiveStream()) {
            // A live stream has no fixed file to use as a sound, so it is refused with its own
            // message.
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(Radio165084.this, getString(R.string.unable_to_set_live_stream, typeName),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Radio165084.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Marks a spin as wanted; when the menu item exists its action view is expanded at once and
     * the mark cleared, otherwise onCreateOptionsMenu starts it once the item is created.
     */
    private void startRefreshAnimation() {
        refreshSpinning = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
    }

    /**
     * Collapses the action view if there is one and drops any waiting spin, so the next menu
     * creation does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Puts a fresh playlist with this screen's folder, id, current play mode and repeat OFF in the
     * manager's static slot, then starts the EXPAND action with the four resource arrays and the
     * save file name. The manager reports PLAYLIST_EXPANDED or an ERROR status, and both paths
     * stop the spinner started here.
     */
    private void loadExpandedPlaylist() {
        Intent intent;
        intent = new Intent("com.mivorio.dev531981.app579990.Radio165084.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio165084_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio165084/radio_playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The same id as the playlist built in onCreate, taken from the class name.
        builder.id = getClass().getName();
        Playlist managerPlaylist = builder.build();
        // Placed in the manager's static slot before the service is started;
        // PlaylistManagerReceiver later reads the result back through getCurrentPlaylist.
        Radio165084_PlaylistManager.setCurrentPlaylist(managerPlaylist);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio165084_track_files);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio165084_track_titles);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio165084_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio165084_track_types);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165084_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list under the same JSON
        // file name that loadPlaylist reads.
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Finds the label once and caches it; with no such view in the layout the call does nothing.
     */
    private void setTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTitleText(String text) {
        // Stored before the view lookup so the text survives even when the view is absent.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Acts only while the service holds this playlist. With a current track it shows the position
     * (0:00 for -1), refreshes the title once after trackTitleView was cleared, and schedules
     * progressUpdater one second later while playing; the play/pause buttons are updated in every
     * case that passes the first check.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // setTitleText caches the view again, so the title is read from the service only
                // on the first call after the cache was cleared.
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTitleText(title);
                }
                int currentPosition = audioService.getPosition();
                String timeStr = "0:00";
                if (currentPosition != -1) {
                    timeStr = TimeFormatter.format(currentPosition);
                }
                setTimeText(timeStr);
                boolean playing = audioService.isPlaying();
                if (playing && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause shows and play hides only when isPlaying is true and the service holds this playlist;
     * for example a service playing another playlist still leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean thisPlaylist = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            thisPlaylist = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Copies the current track and state of the service playlist into the given playlist
    // and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist equals the activity's current one, the index search
                // is skipped and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service holding a different playlist keeps it and this method returns
                    // early, so newPlaylist is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when it names the same item as
                    // the service's current item; otherwise the item is searched in newPlaylist,
                    // first as an object and then by URI. Example: service index 4 but the current
                    // item sits at row 2 of newPlaylist, giving index 2.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An item that was not found (-1) leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist; the new one is handed over in that
            // case too.
            audioService.setPlaylist(newPlaylist);
            // The same player type value each playlist hand-off in this activity writes to the
            // service.
            audioService.playerType = 3;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // List interface callbacks
    //
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu entries at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // Context menu groups: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share
        AudioItem audioItem = playlist.getItem(position);
        // Track info is offered only for a real item; otherwise the header falls back to a generic
        // title.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both its flag and a device that isPhoneDevice accepts.
        if (ringtoneAllowed && isPhoneDevice()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist to position, takes the row's item from the adapter and, only when both
     * the item and the service exist, gives the service the playlist and sends the play action
     * with TRACK_INDEX set. If the service is not bound yet it is bound with the same intent and
     * the screen updates on connection; otherwise the screen updates now.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            // Auto-play is switched off before the play action is sent, as onServiceConnected and
            // the pause and stop menu cases also do.
            audioService.setAutoPlay(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null,
                    Radio165084.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into the existing one,
     * then restores the saved scroll position and handles a pending auto-play. Playback starts
     * when the service is stopped, or paused on a different playlist; a service playing, or paused
     * on this playlist, keeps its track. Both auto-play markers are cleared even when nothing
     * starts.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Radio165084.this, Radio165084.this, Radio165084.this,
                        playlist, R.layout.audio_list_row_radio165084));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    // True when the service holds this playlist in any state, playing or not.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canPlay = audioService.isStopped();
                    if (!canPlay && audioService.isPaused()) {
                        canPlay = !isPlaying;
                    }
                    if (canPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canPlay = audioService.isStopped();
                    if (!canPlay && audioService.isPaused()) {
                        canPlay = !isPlaying;
                    }
                    if (canPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
    }

    private void restoreListPosition() {
        // Per-activity preferences; a missing "listIndex" scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state name and current index (which can be -1), using a synchronous
     * commit.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (visiblePosition == -1) {
            visiblePosition = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", visiblePosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    // Threads, broadcast receivers, and such
    //
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the time label in turn, making it blink while playback is
            // paused; it does nothing before the label has been found.
            if (currentTimeView != null) {
                int visibility = (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and reposts itself only while the service is
     * playing, so the chain ends on pause or stop. A position of -1 shows 0:00 and is also passed
     * to the seek bar; without a seek bar the loop reposts on the time label instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        String timeStr = TimeFormatter.format(current);
                        setTimeText(timeStr);
                    } else {
                        seekBar.setProgress(current);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int current = audioService.getPosition();
                    String timeStr;
                    if (current != -1) {
                        timeStr = TimeFormatter.format(current);
                    } else {
                        timeStr = "0:00";
                    }
                    setTimeText(timeStr);
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Clears the fetch state at once and posts the rest to handler, so the dialogs are touched
     * only on the thread that owns it.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastText;
                    String trackTitle;

                    // Removes progress dialog 3 so the next fetch builds a new one.
                    Radio165084.this.removeDialog(3);
                    // ShoutcastInfo.empty() is compared by identity, so only that exact instance
                    // counts as no info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackTitle = item.title;
                        // The song title follows the item title after a blank line, for example
                        // "Station", two separators, then "Track".
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = trackTitle + newline + newline + info.getSongTitle();
                        }
                        String status = getString((info.online != 0) ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        // Five lines, joined with the platform line separator: status, current and
                        // unique listeners, peak, maximum and bitrate.
                        shoutcastText = status +
                                newline + listeners + newline + peak +
                                newline + max + newline + bitrate;
                    } else {
                        trackTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so onPrepareDialog hides those three
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds dialog 2 once, and onPrepareDialog fills it from the
                    // fields set above each time it is shown.
                    showDialog(2);
                    Radio165084.this.isNotLastBadStatusUrl(item.uri);
                }
            });
        }
    }

    /**
     * Reconciles the cache service's records for the playlist rows with the files on disk and with
     * the service's playback state in the background, and returns whether any record changed. The
     * activity field must be set before execute. onPostExecute redraws the list only after a
     * change in a run that was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio165084 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Returns false when there is no playlist or no cache service.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService svc = activity.cacheService;
                }
                return changed;
            }

            // The file checks below run only while Wi-Fi is connected; without it a file counts as
            // absent. Queued downloads need only some connection.
            boolean cacheAvailable = NetworkState.isWifiConnected();
            boolean downloadAllowed = NetworkState.isConnected();
            boolean isPlayingThisPlaylist = false;
            if (activity.audioService != null) {
                isPlayingThisPlaylist =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service holds another playlist AudioItem.empty() is compared instead,
                // and isPlayingThisPlaylist keeps the status updates at the end of the loop off.
                AudioItem current = (isPlayingThisPlaylist) ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                final int cnt = activity.playlist.size();
                // Cancellation is checked before each row, so onStop ends the loop between rows.
                for (int i = 0; i < cnt && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String src = item.uri;
                    boolean isCurrent = item.isSameAs(current);
                    if (activity.cacheService.isDownloaded(src)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(src);
                        // A locked record is unlocked when its file is missing or the cache
                        // storage is unavailable, so the row stops offering local playback.
                        if (cacheItem.locked) {
                            boolean isFile = false;
                            if (cacheAvailable) {
                                boolean valid = false;
                                if (activity.cacheService != null) {
                                    if (cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String fn = activity.cacheService.
                                                getFilePath(cacheItem.fileName);
                                        File f = new File(fn);
                                        valid = f.exists();
                                    }
                                }
                                isFile = valid;
                            }
                            if (!isFile) {
                                activity.cacheService.setLocked(src, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // An unlocked DOWNLOADED record becomes locked if its file exists and
                            // falls back to NONE otherwise; either way it counts as a change.
                            boolean valid = false;
                            if (cacheAvailable) {
                                boolean isFile = false;
                                if (activity.cacheService != null) {
                                    if (cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String fn = activity.cacheService.
                                                getFilePath(cacheItem.fileName);
                                        File f = new File(fn);
                                        isFile = f.exists();
                                    }
                                }
                                valid = isFile;
                            }
                            if (valid) {
                                activity.cacheService.setLocked(src, true);
                            } else {
                                activity.cacheService.setStatus(src, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // A QUEUED row starts downloading when any network is up, but never for a
                        // live stream or an item that is not downloadable.
                        if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.downloadFile(item.uri);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING) &&
                                (!isPlayingThisPlaylist || !isCurrent)) {
                            // A PLAYING or STREAMING mark left on a row that is not the service's
                            // current track of this playlist is reset to STOPPED.
                            activity.cacheService.setStatus(src, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // The current row takes its mark from the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused; a stopped service leaves it as it is.
                    if (isPlayingThisPlaylist && isCurrent) {
                        boolean playing = activity.audioService.isPlaying();
                        if (playing) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(src, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setStatus(src, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else {
                            boolean paused = activity.audioService.isPaused();
                            if (paused) {
                                activity.cacheService.setStatus(src, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without the service only the lock checks run; queued and playing states are not
                // touched.
                final int cnt = activity.playlist.size();
                for (int i = 0; i < cnt && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String src = item.uri;
                    if (activity.cacheService.isDownloaded(src)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(src);
                        if (cacheItem.locked) {
                            boolean isFile = false;
                            if (cacheAvailable) {
                                boolean valid = false;
                                if (activity.cacheService != null) {
                                    if (cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String fn = activity.cacheService.
                                                getFilePath(cacheItem.fileName);
                                        File f = new File(fn);
                                        valid = f.exists();
                                    }
                                }
                                isFile = valid;
                            }
                            if (!isFile) {
                                activity.cacheService.setLocked(src, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean valid = false;
                            if (cacheAvailable) {
                                boolean isFile = false;
                                if (activity.cacheService != null) {
                                    if (cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String fn = activity.cacheService.
                                                getFilePath(cacheItem.fileName);
                                        File f = new File(fn);
                                        isFile = f.exists();
                                    }
                                }
                                valid = isFile;
                            }
                            if (valid) {
                                activity.cacheService.setLocked(src, true);
                            } else {
                                activity.cacheService.setStatus(src, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object isChanged) {
            // The Boolean returned by doInBackground; a cancelled run never redraws.
            if (!isCancelled() && (Boolean) isChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Takes the service from the binder, marks the binding and refreshes the screen, restarting
     * the blink when this playlist is paused. Playlists are then shared: a non-empty service
     * playlist that is the same as ours replaces ours, an empty or missing one receives ours, and
     * a different non-empty one is left alone. Pending auto-play is handled last by the same rule
     * as refreshPlaylistAdapter.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; serviceRef.get() supplies the service object.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here the activity and the service use the same Playlist object.
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped();
                if (!canPlay && audioService.isPaused()) {
                    canPlay = !isPlaying;
                }
                if (autoPlayTrack >= 0) {
                    if (canPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection stores the cache service, names its cache file and starts its loader for this
     * screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.startLoaderIfAvailable("Radio165084_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Stores the action and position, then explains the need for write-settings access. OK opens
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * continues to the storage step when access was granted; cancel or back drops the pending
     * action.
     */
    private void handleWriteSettingsAction(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app579990"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
    }

    // Top of chain for dialogs, menus, etc.
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are looked up only after super.onCreate, and the controls stub is inflated before
        // the play, pause and stop buttons are searched for.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio165084_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the stub's id off the inflated view, so the inflated layout keeps the
            // root id from radio_controls.
            stub.setInflatedId(View.NO_ID);
            // A null inflation result hides the stub.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        // setHasFixedSize lets the list skip measuring its own size again when rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppUtils.getAppIndex(this);
        }
        // Track info is counted as pending when the info dialog was open or a fetch was running (a
        // saved pendingItem), which in turn changes the load age below.
        boolean trackInfoPending;
        // Restores the fields written in onSaveInstanceState under the same keys; with no bundle
        // nothing counts as pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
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
                // Puts the saved status text back on the title label.
                setTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play only on a fresh start not opened from a notification; a rotation brings a
        // bundle and so never auto-plays.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // While the manager is already loading or expanding, no new request is sent and the result
        // arrives by broadcast; only a fresh start recomputes the expandable flag, and a running
        // expansion restarts the spinner.
        if (!Radio165084_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio165084_track_types,
                    R.array.Radio165084_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The age limit is one day, 86400000 ms (24 × 60 × 60 × 1000), unless the info
                // dialog was open or a fetch was pending, when 0 is passed.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable list is built at once from the four resource arrays, with this
                // screen's id, the current play mode and repeat OFF, and is shown straight away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio165084/radio_playlist_3";
                Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Radio165084_track_files,
                        R.array.Radio165084_track_titles,
                        R.array.Radio165084_track_descriptions,
                        R.array.Radio165084_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.playMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio165084_track_types,
                        R.array.Radio165084_track_files);
            }
            if (Radio165084_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the control colors from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 50, the write-settings screen, is handled, and the grant is read from
        // canWriteSettings rather than resultCode. A grant with a complete pending action moves on
        // to the storage step; anything else drops the pending action.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        handleStorageAction(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The menu item id carries the list position and the group id carries the action, as set in
     * onCreateContextMenu. Groups 6 and 1 to 4 come from that menu; 11 to 19 are handled as
     * well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // A -1 item id goes to the base class.
        if (position != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Storing the item and showing dialog 3 is all that happens here; onPrepareDialog
                // for that dialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Cases 1 to 3 ask for write-settings access first if it is missing, then go
                // through the storage permission step with the same code and row.
                case 1:
                    if (ringtoneAllowed) {
                        int requestCode = 1;
                        if (canWriteSettings()) {
                            handleStorageAction(requestCode, position);
                        } else {
                            handleWriteSettingsAction(requestCode, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        int requestCode = 2;
                        if (canWriteSettings()) {
                            handleStorageAction(requestCode, position);
                        } else {
                            handleWriteSettingsAction(requestCode, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        int requestCode = 3;
                        if (canWriteSettings()) {
                            handleStorageAction(requestCode, position);
                        } else {
                            handleWriteSettingsAction(requestCode, position);
                        }
                    }
                    break;
                // Shares text built from the row's item, falling back to the app name when that
                // text is empty; a missing item or playlist gives an error toast and nothing is
                // shared.
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    String appName = AppUtils.getAppName(this, themeId);
                                    nowPlayingText = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 11:
                    // Download the track and play it once it is cached
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes from RequestCodes.next() keep this download's
                            // play and load PendingIntents apart from others, since getService
                            // with flags 0 returns an existing PendingIntent whose intent and
                            // request code match.
                            int autoPlayRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent names the row, the player type, the playlist id, the
                            // manager's action prefix and, when present, the title.
                            Intent playIntent = new Intent("com.mivorio.dev531981.app579990.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio165084_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev531981.app579990.extra.TITLE", title);
                            }

                            // Nested pending intents
                            Intent loadIntent = Radio165084_PlaylistManager.createLoadIntent(this,
                                    "Radio165084_playlist.json");
                            // The manager's load intent for this screen's JSON file travels inside
                            // the play intent as a PendingIntent of its own.
                            playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayPending = PendingIntent.getService(this,
                                    autoPlayRequestCode, playIntent, 0);
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request goes by intent with AUTOPLAY true and the
                            // PendingIntent attached.
                            if (autoPlayPending != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlayPending);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY_INTENT",
                                            autoPlayPending);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // A null PendingIntent shows an error toast and starts no
                                // download.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download the track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A plain download without auto-play, sent directly or by intent as in
                            // case 11.
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it this case does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both cases play the row exactly as a row click does.
                case 14:
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Cases 16 and 17 send pause or stop only when the service holds this playlist and
                // the row is its current index; for any other row nothing happens.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playing = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            playing = true;
                        }
                        if (playing) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, Radio165084.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playing = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            playing = true;
                        }
                        if (playing) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, Radio165084.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Stops playback directly when the row is this playlist's current one; in both
                // branches a bound cache service gets the row's progress reset to 0 and the list
                // is redrawn.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playing = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            playing = true;
                        }
                        if (playing) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                String src = playlist.getUri(position);
                                cacheService.setProgress(src, 0);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            if (cacheService != null) {
                                String src = playlist.getUri(position);
                                cacheService.setProgress(src, 0);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the downloaded track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletes the cached file directly, or by a DELETE intent when the
                            // cache service is not bound.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class; handled ones return true.
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog builds each id once, and onPrepareDialog runs before
        // every show until removeDialog discards the built dialog.
        Dialog dialog;
        switch (id) {
            case 3:
                // Id 3 is the indeterminate progress dialog. Cancelling it cancels the running
                // task with interruption, clears the fetch state and removes the dialog so the
                // next fetch builds a new one with this listener.
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task nothing is cleared and the dialog stays built.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way stops it from being shown again
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Passed as false to the base class's three-argument onCreateOptionsMenu.
        boolean visible = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Displays share menu item only if necessary
        if (shareVisible) {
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

        // Displays refresh menu item only if necessary
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spin asked for before the menu existed starts now.
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, visible);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into the same container that onCreate uses.
        super.onDelayedAdLoad();
        LinearLayout canvas = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, canvas);
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch with interruption and drops the service reference;
        // unbinding is done in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Prefers the service's now-playing text unless it is empty or equals no_track,
            // appending the URI for a remote item; with no current track in the service it uses
            // the playlist's current item, and the app name when the text is still empty.
            case R.id.share:
                String track;
                String nowPlayingText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, track);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    String appName = AppUtils.getAppName(this, themeId);
                    nowPlayingText = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // refreshPlaylistAdapter can scroll back to it.
                saveListState();
                loadExpandedPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null,
                            Radio165084.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle cases leave handled false, so the return value comes from the base
            // class.
            case R.id.shuffle_mode_on: {
                Playlist.PlayMode mode = Playlist.PlayMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlayMode mode = Playlist.PlayMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            }
            // The repeat cases act and report handled only when a playlist exists.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The list position and playback state are written on every pause.
        super.onPause();
        saveListState();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, divider and text are shown when its field is non-empty and
        // hidden together otherwise; an empty title shows track_has_no_title instead.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Populate title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = "";
                    if (trackInfoTitle != null) {
                        title = trackInfoTitle;
                    }
                    if (title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                // Populate artist info
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Populate album info
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Populate year info
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Populate Shoutcast info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Populate description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll runs after the newly set text has been laid
                            // out.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the matching track-info fetch: stream metadata for a live stream whose URI is
            // not lastBadStatusUrl, asset metadata for bundled files, and HTML metadata otherwise. A
            // live stream whose URI equals lastBadStatusUrl goes straight to the dialog with empty
            // info.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    if (isNotLastBadStatusUrl(item.uri)) {
                        // Stored again so onSaveInstanceState keeps the item while the fetch runs.
                        pendingItem = item;
                        MetadataTask metadataTask = new MetadataTask(new Radio165084TrackInfoListener(this, item));
                        infoTask = metadataTask;
                        metadataTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback infoCallback = new Radio165084TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        infoTask = assetTask;
                        try {
                            // Construct proper asset path
                            String path = item.uri;
                            // Asset paths are the playlist folder, a slash and the URI; with no
                            // playlist the default folder is used, so a URI "a.mp3" opens
                            // "Radio165084/radio_playlist_3/a.mp3".
                            String folder = playlist != null ? playlist.folder : "Radio165084/radio_playlist_3";
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException ioe) {
                            // When the asset cannot be opened the fetch state is cleared and
                            // Radio165084ShowTrackInfoRunnable is posted with the item.
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio165084ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        HtmlInfoTask htmlTask = new HtmlInfoTask(infoCallback);
                        infoTask = htmlTask;
                        htmlTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed on the next loop pass
                // rather than left on screen, and a toast says that no track info was had.
                if (handler != null) {
                    handler.post(new Radio165084TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 match the action codes from handleStorageAction; the row comes from
        // pendingPosition because the result carries none. An empty result array means the prompt
        // was cancelled.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared after every result, including those passed to the base class.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is reloaded: EXPANDED status expands again, SAVED loads the
        // saved file with a one-day age limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio165084_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a retained instance; onPause sets it back to false.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onCreate. The scroll position is read from the live dialog only
        // while it shows; otherwise TrackInfoScrollY is not written and restores as 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read again on every start so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a later onStart from binding again while a bind is still pending;
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev531981.app579990.audio.action.START", null,
                    Radio165084.this, AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if not already, and onStop nulls them so the next start
        // registers them again.
        if (audioReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED");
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
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app579990.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev531981.app579990.Radio165084.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app579990.Radio165084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app579990.Radio165084.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app579990.Radio165084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app579990.Radio165084.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes from whatever service reference is held; onServiceConnected refreshes again
        // once the bind completes.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio165084_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelled with interruption; its loop checks isCancelled between rows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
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
        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Also clears any waiting spin.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Passes the playlist through the manager's static setCurrentPlaylist and then starts the SAVE
     * action for the JSON file; the PLAYLIST_SAVED broadcast that follows is not acted on.
     */
    private void savePlaylist() {
        Intent intent;
        intent = new Intent("com.mivorio.dev531981.app579990.Radio165084.PlaylistManager.action.SAVE", null,
                Radio165084.this, Radio165084_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165084_playlist.json");
        Radio165084_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // View callbacks
    //
    // Listen for play, pause, stop controls
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the playlist to the service and sends the play action with the playlist's
            // current index, or 0 when there is no playlist; the index is -1 if the playlist has
            // no current track.
            if (id == R.id.play) {
                String action;
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null,
                            this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent to the service whatever playlist it holds.
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null,
                            Radio165084.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null,
                            Radio165084.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves tracks itself; otherwise only the
                // local playlist's cursor moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    String action = audioService.getPrevAction();
                    Intent intent = new Intent(action, null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio165084.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as for previous, with the local move counted as MANUAL.
                if (isPlayingThisPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                        playlist.advance(reason);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio165084.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than
                // SEQUENTIAL turns shuffle off.
                if (getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL) {
                    Playlist.PlayMode mode = Playlist.PlayMode.SHUFFLE;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.PlayMode mode = Playlist.PlayMode.SEQUENTIAL;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, so a press while on ONE_TRACK
                // selects ALL_TRACKS; without a playlist the cycle starts from OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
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
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's with repeat OFF and the previous play mode, is synced with the service and shown,
     * and a loaded one is also saved back. NOT_LOADED falls back to expanding from resources, and
     * an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist managerPlaylist;
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app579990.Radio165084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Counts as playing when the service has no playlist or the same one, which
                // decides whether the new playlist is handed to the service below.
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null ||
                            servicePlaylist.isSamePlaylist(Radio165084.this.playlist)) {
                        wasPlaying = true;
                    }
                }
                Playlist.RepeatMode prevRepeatMode = Playlist.RepeatMode.OFF;
                // Read before playlist is replaced, so the old playlist's play mode carries over.
                Playlist.PlayMode prevPlayMode = getPlaylistMode();
                managerPlaylist = Radio165084_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.playMode = prevPlayMode;
                    // Synced first, so the service's current track and state are copied into the
                    // new playlist before it is shown and saved.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (wasPlaying && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Resume blinking if playback of this playlist is paused
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app579990.Radio165084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                loadExpandedPlaylist();
            } else if ("com.mivorio.dev531981.app579990.Radio165084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null ||
                        servicePlaylist.isSamePlaylist(Radio165084.this.playlist)) {
                        wasPlaying = true;
                    }
                }

                Playlist.RepeatMode prevRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode prevPlayMode = getPlaylistMode();
                managerPlaylist = Radio165084_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.playMode = prevPlayMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (wasPlaying && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the spinner even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531981.app579990.Radio165084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531981.app579990.Radio165084.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum lacks;
                    // only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
     * Mirrors the service's broadcasts on screen, but only while the service holds this playlist;
     * every broadcast is dropped otherwise, including those before the service is known. After
     * each handled STATE_CHANGED the list is redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) {
                return;
            }
            if ("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 0);
                // STATE must name a PlaybackState value; valueOf throws for a missing or unknown
                // name.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets time and seek bar to 0.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTitleText(title);
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Paused shows play and starts the time label blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Playing refreshes the screen, which restarts the one-second progress
                    // polling, and stops the blink.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Stopped finds the seek bar if needed, resets to 0:00, shows play, stops the
                    // blink and blanks the title unless it currently reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when absent.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeStr = TimeFormatter.format(seekPosition);
                    setTimeText(timeStr);
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
                    String timeStr = TimeFormatter.format(seekPosition);
                    setTimeText(timeStr);
                }
            } else if ("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; while the service is stopped, incoming text is
                // blanked unless the current status text is null or already no_track.
                String text = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if (!"com.mivorio.dev531981.app579990.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev531981.app579990.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
