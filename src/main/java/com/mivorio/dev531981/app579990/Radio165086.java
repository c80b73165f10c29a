/*
 * Runs a radio playlist screen: it shows a playlist in a RecyclerView, drives playback through a
 * bound AudioService, and keeps a download cache in step with that playback. The playlist either
 * comes straight from resource arrays or is loaded and expanded by Radio165086_PlaylistManager,
 * which answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio
 * service and registers the broadcast receivers, and onStop saves the playlist, unbinds,
 * unregisters and drops cached views, so every listener lives only between those two calls. The
 * playlist and audioService fields are shared by nearly every method, and isPlaylistPlaying
 * decides whether service events belong to this screen. Ringtone requests carry their type and row
 * in pendingRequestType and pendingTrackPosition across the permission dialogs and results.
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
 * Activity for the radio playlist; it passes itself to PlaylistAdapter three times, as context,
 * row click listener and context menu listener, so row taps come back through onItemClick and long
 * presses through onCreateContextMenu and onContextItemSelected.
 */
public class Radio165086 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    @Override
    protected boolean isParentReachable() {
        // Reports whatever the shared static checker returns for this activity under the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the string array resource activity_000_classes, not
        // from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean sEnabled = true;
    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Stays -1 until onCreate reads AppUtils.getAppIndex; the share code passes it to
     * AppUtils.getAppName for the fallback text.
     */
    int themeIndex = -1;
    private int swatchColor;

    /**
     * True while the track info dialog (id 2) is open; the dialog's OK and cancel set it back to
     * false, and it survives recreation through the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Read by isNewHtml to skip metadata fetches for one uri; saved and restored under the
     * "LastBad7Html" key.
     */
    volatile String lastBadStatusUrl;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after layout
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These text fields hold what the info dialog shows; showTrackInfoFields fills them and
     * onSaveInstanceState keeps them, so a recreated dialog can repaint without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value restored in onCreate marks an interrupted
     * fetch and forces the playlist load age to 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    /**
     * Last text passed to setTrackTitle, kept even when no view was found so it can be saved and
     * shown again after recreation.
     */
    private String statusText;
    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu reads it and starts the spinner then.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private boolean playlistIsExpandable;

    /**
     * -1 means no ringtone request is pending; 1, 2 and 3 name ringtone, notification and alarm
     * and double as the permission request code.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist row for the pending ringtone request, or -1; it is reset together with the type on
     * every outcome.
     */
    private int pendingTrackPosition = -1;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ActivityTask activeLoader;
    private MenuItem refreshMenuItem;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Auto-play row 0 once the service is bound; onCreate sets it only on a fresh launch not
     * opened from the notification.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    /**
     * Row requested by the AutoPlayTrack intent extra; when it is 0 or more it wins over
     * autoPlayOnStart, and both are cleared after one use.
     */
    private int autoPlayTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick taps replace the message instead of queueing
     * several.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyThemeColor, which onCreate calls before anything is
     * drawn with them.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * True only between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called so onStart does not bind a second time while a bind is in
     * flight; onStop clears it with serviceBound.
     */
    private boolean bindPending = false;
    /**
     * These flags gate the context menu entries and their handlers; this class never changes them,
     * so of the ringtone, notification, alarm and share entries only share is offered.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Pins the share action to the toolbar in onCreateOptionsMenu; when false the item is removed.
     */
    private boolean showShareAction = true;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheTask;
    /**
     * Flipped by the blink runnable after each tick, so the time label alternates between shown
     * and hidden.
     */
    private boolean timeVisible = false;
    /**
     * Built while the activity is constructed on the main thread, so posted dialog work runs on
     * the UI thread even when it comes from a background task callback.
     */
    private final Handler handler = new Handler();

    /**
     * Builds share text from the item's tags, adding only the parts present: title "Song", artist
     * "A" and year "1999" with no album give "Song (A, 1999)"; a remote item then gets a space and
     * its uri. Without a title only the uri is used, and a null item gives an empty part; the
     * result is always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }
                    title += ")";
                }
                listeningText = title;
                // The uri is appended only in the titled branch; the untitled branch already uses
                // the uri as the whole text.
                if (item.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * From API 23 writing system settings needs a runtime grant that Settings.System.canWrite
     * reports; on older releases it was granted at install, so the check always passes.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Maps a RingtoneManager type constant to its label string; any other value throws
     * IllegalArgumentException, so callers must pass a real RingtoneManager type, not the menu
     * codes 1 to 3.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false,
     * which blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED passes; read-only or unmounted storage counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Stores the request first, because the permission dialog and result arrive later and read
     * only these fields; with the storage permission missing it either explains and then asks, or
     * asks at once.
     */
    private void requestSetRingtone(int ringtoneType, int trackIndex) {
        pendingRequestType = ringtoneType;
        pendingTrackPosition = trackIndex;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                final String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type as request code, since the dialog answer
                                // can come well after this method returned;
                                // onRequestPermissionsResult maps 1, 2 and 3 back to a ringtone
                                // type.
                                ActivityCompat.requestPermissions(Radio165086.this, new String[]{ permission }, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative, or any other button, drops the request so a later
                                // result cannot act on it.
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                    }
                };

                showConfirmDialog(title, listener, cancelListener);
            }
            else {
                // The request code is the menu type 1, 2 or 3, matched by the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Radio165086.this, new String[]{ permission }, ringtoneType);
            }
        }
        else {
            // The menu codes differ from RingtoneManager constants: 1 and 2 line up, but 3 must
            // become TYPE_ALARM, whose value is 4, which is why the cases map explicitly.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after a direct grant so a stale pair cannot replay from onActivityResult.
            pendingRequestType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the user to open the system screen that grants write-settings access; the answer
     * returns to onActivityResult with request code 50, which rechecks the grant and resumes
     * through requestSetRingtone.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingRequestType = ringtoneType;
        pendingTrackPosition = trackIndex;

        final String title = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package data uri opens the settings page for this app's own package
                        // rather than the general list.
                        manageIntent.setData(Uri.parse("package:com.mivorio.dev531981.app579990"));
                        startActivityForResult(manageIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackPosition = -1;
            }
        };

        showConfirmDialog(title, listener, cancelListener);
    }

    /**
     * One listener serves both buttons and switches on the button id; back or outside touch goes
     * to the cancel listener, so every way out either proceeds or clears the pending request.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog alert = builder
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * Validates step by step, storage mounted, playlist present, index valid, not a live stream,
     * telephony for the ringtone type, and toasts the first failure; on success SetRingtoneService
     * gets the item, its folder and the type, and reports back by broadcast.
     */
    private void setRingtoneFromItem(int trackIndex, final int type) {
        boolean mounted = isExternalStorageMounted();
        if (!mounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        final Playlist currentPlaylist = playlist;
        if (currentPlaylist != null)
        {
            final AudioItem selectedItem;
            if (currentPlaylist.isValidIndex(trackIndex)) {
                selectedItem = currentPlaylist.getItem(trackIndex);
            }
            else {
                selectedItem = null;
            }
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(Radio165086.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(Radio165086.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio165086.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio165086.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // Toggles the time display on and off while playback is stopped
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is cached lazily and can be null before the controls are found or after
            // onStop.
            if (currentTimeView != null) {
                int visibility = (timeVisible) ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);

                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, which may be one
     * object after onServiceConnected, then stores the enum name under PLAYLIST_MODE with a
     * synchronous commit; menu callers pass a null announcement to stay silent.
     */
    private void setPlaylistMode(Playlist.PlayMode mode, String announcement) {
        if (playlist != null) {
            playlist.playMode = mode;
        }
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.playMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, the local playlist through its field; the
     * enum name is stored under REPEAT_MODE and a toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announcement) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * Rotation read in onCreate from the default display; stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * True only when the service is bound and holds the same playlist per isSamePlaylist; service
     * broadcasts and most UI updates are ignored otherwise.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Resolves the cache path through the cache service and tests the file exists; a missing
     * service or an empty name gives false. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable (String fileName) {
        boolean available;
        if (audioCacheService != null && fileName != null && fileName.length() > 0) {
            File file = new File(audioCacheService.getFilePath(fileName));
            available = file.exists();
        }
        else {
            available = false;
        }
        return available;
    }

    /**
     * Before a freshly loaded playlist is handed to the service, carries over the service's
     * current track and playback state. Callers assign playlist first, so isEqualTo compares the
     * service list with the fresh one; when equal only the state is copied. When the service has
     * no playlist, the fresh one is handed over without syncing.
     */
    private void syncPlaylist(Playlist freshPlaylist) {
        if (audioService != null && freshPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.ensureInitialized() runs before isEqualTo(), so the comparison works from a fresh
                // state for this sync.
                Playlist.ensureInitialized();
                boolean isCurrent = servicePlaylist.isEqualTo(playlist);
                if (!isCurrent) {
                    // Not current and doesn't match the new playlist so we don't do anything
                    if (!servicePlaylist.isSamePlaylist(freshPlaylist)) {
                        return;
                    }

                    // Matches the current track as best we can
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // The index is trusted only if it is set and still points at the item the
                    // service is playing; otherwise it is searched again.
                    boolean trackHasChanged = (servicePlaylistIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem());
                    if (trackHasChanged) {
                        int freshIndex = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Searches by item first and then by uri, so a track found at index 4
                            // in the old list and index 6 in the new one resumes at 6; no match
                            // leaves -1.
                            freshIndex = freshPlaylist.indexOf(item);
                            if (freshIndex == -1) {
                                freshIndex = freshPlaylist.indexOfUri(item.uri);
                            }
                        }
                        servicePlaylistIndex = freshIndex;
                    }

                    // Sync the new playlist's current index
                    if (freshPlaylist.isValidIndex(servicePlaylistIndex)) {
                        // An index of -1 fails isValidIndex, so the fresh playlist keeps its own
                        // current index.
                        freshPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }

                // Sync the new playlist's playback state
                freshPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(freshPlaylist);
            // Every hand-over in this activity sets playerType to 3 alongside setPlaylist.
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are ignored; the shared Toast is created once and retargeted for each
     * message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColor (int remoteColor)
    {
        // -1 means no colour was supplied, and the accent comes from the toolbar theme.
        // When no theme resolves, accentColor keeps its previous value.
        if (remoteColor == -1)
        {
            int theme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                int themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, theme));
                accentColor = themeColor;
            }
        }
        else
        {
            accentColor = remoteColor;
        }

        // The secondary colour starts as the accent and is replaced by the toolbar theme's accent,
        // with the accent as fallback, when a toolbar theme resolves.
        this.secondaryColor = accentColor;
        int theme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, theme), accentColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, which keeps their shape and replaces
        // their colour; title and time text take the same accent.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        {
            TextView trackTitleView = (TextView) findViewById(R.id.track_title);
            if (trackTitleView != null) {
                trackTitleView.setTextColor(accentColor);
            }
        }

        {
            TextView timeView = (TextView) findViewById(R.id.time_current);
            if (timeView != null) {
                timeView.setTextColor(accentColor);
            }
        }


        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Records statusText even when the view is missing, so the text can be saved and shown after
     * recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up once and then reused until onStop clears it.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the local current index, then reads the item through the adapter; with the service
     * bound it hands over the playlist with auto-play off and sends the play action by
     * startService so playback outlives the binding. Without a binding it binds and lets
     * onServiceConnected refresh the controls. recyclerView must already exist, which onCreate
     * guarantees.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = ((adapter != null) ? (AudioItem) ((PlaylistAdapter)adapter).getItem(trackIndex) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached view makes updatePlaybackUi's null check pass, so the title
                // is read again from the service for the new track.
                trackTitleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Acts only when the service holds this playlist; the title is taken from the service only
     * when no title view is cached, the position -1 shows as "0:00", and a playing service starts
     * the one-second progress loop.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String formatted = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(formatted);

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            // The buttons follow the service state even when it has no current track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause shows only when playing and the playlist is the service's; play and pause are always
     * opposite, one VISIBLE and one GONE.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Polls the service position once a second while it plays and reschedules itself on the seek
     * bar if one is known, else on the time label; when playback stops it is not posted again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // The position -1 means no position; the text falls back to "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Creates an empty playlist shell with folder, source, play mode, repeat OFF and the class
     * name as id, hands it to the manager, and asks it to expand from the four resource arrays and
     * save the result as Radio165086_playlist.json. The answer is a PLAYLIST_EXPANDED or ERROR
     * broadcast, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app579990.Radio165086.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio165086_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio165086/radio_playlist_5";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Playlist newList = builder.build();
        Radio165086_PlaylistManager.setCurrentPlaylist(newList);

        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165086_track_files);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165086_track_titles);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165086_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165086_track_types);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165086_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * The first call builds the adapter and later calls swap its playlist; then the saved scroll
     * position is reapplied. With the service bound it runs the one-time auto-play: launched with
     * AutoPlayTrack 3 and the service stopped, row 3 starts; paused on this same playlist, nothing
     * starts but the request is still used up.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio165086));
        }
        else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // The track is only started when the service is stopped, or paused on a different
            // playlist. Paused on this same playlist keeps the user's paused position.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * A private preferences file separate from getPreferences, which holds only the list position
     * and player state.
     */
    private SharedPreferences getAudioPreferences () {
        return getSharedPreferences("com.mivorio.dev531981.app579990.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the mode from the local playlist, then from the service, then falls back to
     * SEQUENTIAL.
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
     * getPreferences uses a file named after this activity's class; the index defaults to 0, the
     * top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playback state
     * name and current index when a playlist exists; onPause and the refresh action call it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Expands the refresh action view when the menu item exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the spinner once the menu is built, as
     * happens when onCreate begins an expand.
     */
    private void startRefreshProgress() {
        boolean deferShowProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            deferShowProgress = false;
        }
        startProgressWhenReady = deferShowProgress;
    }

    /**
     * Also clears the deferred flag, so a menu built afterwards does not start a stale spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Connection to AudioService; the binder holds a reference that get() turns into the service
     * object.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so it only updates if the service already
            // held this playlist.
            updatePlaybackUi();

            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.stop();
                    }
                }
            }
            // With a non-empty service playlist of the same identity, this activity adopts the
            // service's object so both share indices and state; with a different non-empty
            // playlist nothing is handed over; with a null or empty one this playlist is given to
            // the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (isSamePlaylist) {
                        // Replace ourselves with the playlist used by AudioService
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Give our current playlist to AudioService
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track wins over plain auto-play. Both flags are cleared, so the
                // request fires once per launch. As in refreshList, a track starts only when the
                // service is stopped, or paused on a different playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it sets the cache file and starts the loader for
     * this activity's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.startLoaderIfAvailable("Radio165086_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            activeLoader = null;
        }
    };

    private boolean isNewHtml(String url) {
        // A uri that earlier gave bad metadata (lastBadStatusUrl) is not fetched again. Null never
        // counts as new.
        return (url != null && !url.equals(lastBadStatusUrl));
    }

    /**
     * Clears the fetch fields first, since the fetch has finished, then posts to the main thread
     * because callers may be background task callbacks.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The fields must be filled before showDialog(2), whose onPrepareDialog reads
                    // them to build the dialog.
                    showTrackInfoFields(item, stats);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Station stats add their song title under the item title separated by a blank line: item
     * "Station" and song "Tune" give "Station", two line separators, then "Tune". Artist, album
     * and year are always blanked, so those dialog sections stay hidden for info built here.
     */
    private void showTrackInfoFields(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        // ShoutcastInfo.empty() is compared by identity, as the marker for no station data. Any
        // other non-null stats fill the shoutcast section.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle()
                    : item.title;
            StringBuilder sb = new StringBuilder();
            // Any non-zero online value counts as online.
            sb.append((shoutcastInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
            shoutcastText = sb.toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Lower-cases "Radio" and joins it to "event" with an underscore, giving "radio_event".
     */
    private static String getEventName() {
        String BASE = "Radio";
        String EVENT = "event";
        return BASE.toLowerCase() + "_" + EVENT;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes the action in its group id and the row in its item id, which
     * onContextItemSelected decodes; a long press on row 5 adds track info as group 6, id 5.
     * Nothing is added for an invalid row.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtoneFromItem.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio165086_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Handles the playlist manager's replies: LOADED and EXPANDED install the new playlist,
     * NOT_LOADED starts an expand, SAVED needs nothing, and ERROR stops the spinner only for a
     * failed expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app579990.Radio165086.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it asks whether the service was idle or
                // playing the old playlist; only then is the new one pushed to the service.
                boolean syncServicePlaylist = (audioService != null &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the assignment below, so the play mode comes from the old playlist;
                // repeat is reset to OFF on every load.
                Playlist.PlayMode playMode = getPlaylistMode();
                Playlist freshPlaylist = Radio165086_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncPlaylist(playlist);

                    refreshList();
                    // Only the LOADED path saves back; an expand was already asked to save after
                    // expanding.
                    savePlaylist();

                    if (syncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused player should show a steady time, so blinking stops here as it does
                    // after binding.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev531981.app579990.Radio165086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev531981.app579990.Radio165086.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncServicePlaylist = (audioService != null &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode playMode = getPlaylistMode();
                Playlist freshPlaylist = Radio165086_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncPlaylist(playlist);

                    refreshList();

                    if (syncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
               }

               // Runs even when no fresh playlist was available, so the spinner never stays on
               // after an expand reply.
               stopRefreshProgress();
            }
            else if ("com.mivorio.dev531981.app579990.Radio165086.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev531981.app579990.Radio165086.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum valueOf throws on a name that is not a PlaylistStatus constant, so the
                    // manager must send exact names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {

                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioService broadcasts; everything is dropped unless this playlist is the one the
     * service holds, so another screen's playback cannot touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 0);
                // The broadcast must carry a STATE that names a PlaybackState constant, or valueOf
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped: {
                        // This is the only place the seek bar is looked up; until a Stopped event
                        // arrives, position updates go to the time label only.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String formatted = "0:00";
                        setTimeText(formatted);

                        updatePlayPauseButtons(false);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the now playing line once stopped
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.stop();
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String formatted = "0:00";
                        setTimeText(formatted);
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws all rows so per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED".equals(action)) {
                String formatted;
                if (seekBar != null) {
                    // A missing SEEK_POSITION reads as 0 and shows "0:00".
                    int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    formatted = TimeFormatter.format(seekPosition);
                    setTimeText(formatted);
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
                    formatted = TimeFormatter.format(seekPosition);
                    setTimeText(formatted);
                }
            }
            else if ("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the no_track string instead of a blank title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Keep the now playing line cleared while stopped
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev531981.app579990.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev531981.app579990.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A service error message replaces the title; a null message leaves the title
                    // as it was.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart and removed in onStop; neither ringtone result action changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev531981.app579990.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the network and the
     * player, returning true when any entry changed. The activity field must be set before
     * execute, and the loop checks isCancelled on every item so onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio165086 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Keeping files cached needs Wi-Fi while downloading needs any connection; on
                // mobile data locked items are unlocked, yet queued items still download.
                boolean autoCache = NetworkState.isWifiConnected();
                boolean allowDownload = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistIsPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        // When another playlist is playing, an empty item is used as the current
                        // one, so playlistIsPlaying stays false and the "current item" branch
                        // below is skipped.
                        currentItem = AudioItem.empty();
                    }


                    for (int i = 0, max = activity.playlist.size(); i < max && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isTrackPlaying = item.isSameAs(currentItem);
                            boolean isDownloaded = activity.audioCacheService.isDownloaded(uri);
                            if (isDownloaded) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Locked entries stay locked only on Wi-Fi with the file still on
                                // disk.
                                if (cacheItem.locked) {
                                    boolean lock = (autoCache && activity.isCachedFileAvailable(cacheItem.fileName));
                                    if (!lock) {
                                        // Unlock the cache item if its file can no longer be used
                                        activity.audioCacheService.setLocked(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = (autoCache && activity.isCachedFileAvailable(cacheItem.fileName));
                                    if (isCached) {
                                        // cache is enabled and the pre-existing cache item
                                        // was marked as downloaded but not locked,
                                        // so we should lock it
                                        activity.audioCacheService.setLocked(uri, true);
                                    }
                                    else {
                                        // cache is not enabled or the cache file is missing so
                                        // we need to reset the state to indicate the file is not
                                        // available for instant playback
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries download only when connected and the item is
                                // downloadable and not a live stream.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // file should be downloaded
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)) {
                                    // Playing or streaming marks are reset to STOPPED for anything
                                    // that is no longer the current track.
                                    if (!playlistIsPlaying || !isTrackPlaying) {
                                        // file should be stopped because it is no
                                        // longer the current track
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // change state to playing, streaming or paused if current
                            if (playlistIsPlaying && isTrackPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound service only the lock and DOWNLOADED reconciliation runs; no
                    // downloads start and no play states are set.
                    for (int i = 0, max = activity.playlist.size(); i < max && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isDownloaded = activity.audioCacheService.isDownloaded(uri);
                            if (isDownloaded) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.locked) {
                                    boolean lock = (autoCache && activity.isCachedFileAvailable(cacheItem.fileName));
                                    if (!lock) {
                                        // Unlock the cache item if its file can no longer be used
                                        activity.audioCacheService.setLocked(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = (autoCache && activity.isCachedFileAvailable(cacheItem.fileName));
                                    if (isCached) {
                                        // cache is enabled and the pre-existing cache item
                                        // was marked as downloaded but not locked,
                                        // so we should lock it
                                        activity.audioCacheService.setLocked(uri, true);
                                    } else {
                                        // cache is not enabled or the cache file is missing so
                                        // we need to reset the state to indicate the file is not
                                        // available for instant playback
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The adapter is redrawn only for a finished pass that changed something.
            if (!isCancelled() && result.booleanValue()) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio165086_activity_title);
        // The music controls come from radio_controls inflated into the stub; with NO_ID the
        // inflated root keeps the id its layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop are wired here; onClick also handles prev, next, shuffle and repeat
        // ids.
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

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restored = false;
        boolean restarting = false;
        if (themeIndex == -1) {
            themeIndex = AppUtils.getAppIndex(this);
        }
        // Restores the info dialog text, status line and menu flags; a restored trackInfoItem
        // means a fetch was cut off, so restarting forces a fresh load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restarting = true;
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            restored = true;
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra defaults to -1, meaning no explicit row.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Recreation and launches from the notification never auto-play; only a fresh launch does.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // If the manager is idle, an expandable playlist is loaded asynchronously and the result
        // arrives as a broadcast; otherwise the playlist is built here from resources.
        if (!Radio165086_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio165086_track_types, R.array.Radio165086_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 1 * 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, which fits in an int before
                // widening to long.
                final long SCHEDULED_EXPAND_TIMEOUT_MILLISECS = 1 * 24 * 60 * 60 * 1000;
                // While an info dialog is showing or a fetch was interrupted, 0 is passed instead
                // of a day.
                long maxAgeMillis = ((showingTrackInfo || restarting)) ? 0 : SCHEDULED_EXPAND_TIMEOUT_MILLISECS;
                loadPlaylist (maxAgeMillis);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio165086/radio_playlist_5";
                builder = builder.fromResources(
                        this,
                        R.array.Radio165086_track_files,
                        R.array.Radio165086_track_titles,
                        R.array.Radio165086_track_descriptions,
                        R.array.Radio165086_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                // Built synchronously; audioService is still null here, so refreshList skips
                // auto-play and onServiceConnected performs it after binding.
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // A load or expand already in flight will answer by broadcast; only the flags are set,
            // and a running expand shows the spinner.
            if (!restored) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio165086_track_types, R.array.Radio165086_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Radio165086_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        int containerId = R.id.contentAdLayout;
        AdManager.loadBanner(this, (LinearLayout) findViewById(containerId));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the accent from the toolbar theme instead of a
        // supplied colour.
        int color = -1;
        // Colours are applied once at creation; onToolbarSwatchReady applies them again with the
        // toolbar text colour.
        applyThemeColor(color);
    }

    /**
     * Asks the manager to load Radio165086_playlist.json no older than the given age; the reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long timeoutMillis) {
        Intent intent = new Intent("com.mivorio.dev531981.app579990.Radio165086.PlaylistManager.action.LOAD", null, this, Radio165086_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165086_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist to save is handed to the manager
     * first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app579990.Radio165086.PlaylistManager.action.SAVE", null, this, Radio165086_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165086_playlist.json");
        Radio165086_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Dialog 2 shows track info and keeps its inflated view in trackInfoView for onPrepareDialog;
     * dialog 3 is the indeterminate progress shown during a fetch. Managed dialogs are built once
     * and prepared on each show, so removeDialog(3) makes the next show build a new one.
     */
    @Override
    protected Dialog onCreateDialog(int dialogType) {
        Dialog dialog;
        switch (dialogType) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialogBuilder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = dialogBuilder.create();
                break;
            }
            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and discards the
                        // dialog, so the next info request starts clean.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogType);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request 50 comes from the write-settings screen; the result code is ignored and the grant is
     * checked directly, and on success the stored request resumes, which may still ask for storage
     * permission.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:{
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackPosition != -1) {
                        requestSetRingtone(pendingRequestType, pendingTrackPosition);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingTrackPosition = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm; a denial does nothing, and
     * the pending pair is cleared after any result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Dialog 2 fills its sections from the trackInfo fields and hides each section with empty
     * text; dialog 3 starts the fetch each time it is shown, since showDialog prepares it again on
     * every show.
     */
    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog) {
        super.onPrepareDialog(dialogType, dialog);
        switch (dialogType) {
            case 2: {
                // A dialog reshown after being dismissed is left untouched.
                if (!showingTrackInfo) {
                    break;
                }
                if (trackInfoView == null) {
                    break;
                }

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String text;
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    else {
                        text = trackInfoTitle;
                    }
                    titleTextView.setText(text);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is posted so it applies after the text has been
                        // laid out; only the description branch restores it.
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
                }
                break;
            }
            case 3: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams fetch station metadata unless the uri is the one marked
                        // bad, in which case the dialog opens at once with empty stats.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;

                            MetadataTask metadataFetchTask = new MetadataTask(new Radio165086TrackInfoListener(this, item));
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{ item.uri });
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                   }
                    else {
                        trackInfoItem = item;

                        TrackInfoCallback callback = new Radio165086TrackInfoCallback(this, item);

                        // Asset items are read from the APK through a file descriptor; other items
                        // are fetched from their uri.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : "Radio165086/radio_playlist_5";
                                if (folder != null && !"".equals(folder)) {
                                    // Asset paths are folder plus uri:
                                    // "Radio165086/radio_playlist_5" and "a.mp3" open
                                    // "Radio165086/radio_playlist_5/a.mp3".
                                    uri = folder + "/" + uri;
                                }

                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{ assetFileDescriptor });
                            } catch (IOException e) {
                                // A missing asset still shows the dialog through the runnable,
                                // after clearing the fetch fields.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio165086ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            HtmlInfoTask htmlInfoTask = new HtmlInfoTask(callback);
                            trackInfoTask = htmlInfoTask;
                            htmlInfoTask.execute(new String[]{ item.uri });
                        }
                    }
                }
                else {
                    // Without an item the error runnable is posted instead of a fetch.
                    if (handler != null) {
                        handler.post(new Radio165086TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Play hands this playlist to the service and starts the current index, or 0 with no playlist;
     * prev and next go to the service when it holds this playlist, otherwise they only move the
     * local index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.PlayMode mode = getPlaylistMode();
            if (mode == Playlist.PlayMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is pinned to the toolbar or removed; refresh is kept only when needed, and a spinner
     * deferred by startRefreshProgress starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's three-argument overload rather than the platform one.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle entries leave processed false, so the base class also sees them; goto_current_track
     * only toasts no_current_track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        int id = item.getItemId();
        if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(newMode, null);
                processed = true;
            }
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                setRepeatMode(newMode, null);
                processed = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(newMode, null);
                processed = true;
            }
        }
        else if (id == R.id.shuffle_mode_off) {
            Playlist.PlayMode newMode = Playlist.PlayMode.SEQUENTIAL;
            setPlaylistMode(newMode, null);
        }
        else if (id == R.id.shuffle_mode_on) {
            Playlist.PlayMode newMode = Playlist.PlayMode.SHUFFLE;
            setPlaylistMode(newMode, null);
        }
        else if (id == R.id.goto_current_track) {
            processed = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.refresh) {
            processed = true;
            // The list position is saved before expanding, so refreshList can restore it when the
            // expanded playlist arrives.
            saveListState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.share) {
            processed = true;
            String listeningText = "";
            // Share text prefers the service's now-playing text, adding the uri of a remote item;
            // without a service track it uses the playlist's current item, and the app name as a
            // last fallback.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String text = audioService.getNowPlayingText();
                if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                    listeningText = getString(R.string.listening_to, text);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText = listeningText + " ";
                    }
                    listeningText = listeningText + audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningText = buildListeningText(playlist.getCurrentItem());
            }
            if (listeningText.length() == 0) {
                listeningText = getString(R.string.listening_to, AppUtils.getAppName(Radio165086.this, themeIndex));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
            startActivity(shareIntent);
        }
        else if (id == R.id.stop) {
            processed = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        int containerId = R.id.contentAdLayout;
        AdManager.loadBanner(this, (LinearLayout) findViewById(containerId));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls background unchanged; the colours are reapplied
        // either way.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        int color = textColor;
        applyThemeColor(color);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set for configuration changes and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the visible row so the list reopens at the same place.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only an expandable playlist is refreshed: after an expand it is expanded again, after a save
     * it is reloaded with a one-day age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio165086_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                final long SCHEDULED_EXPAND_TIMEOUT_MILLISECS = 1 * 24 * 60 * 60 * 1000;
                loadPlaylist(SCHEDULED_EXPAND_TIMEOUT_MILLISECS);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any running fetch and drops the service reference; unbinding already happened in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the playlist row and the group id the action, as set in onCreateContextMenu
     * and by the playlist rows; an id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)  {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids match those added in onCreateContextMenu and by the playlist rows
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm take the same path: write-settings access first,
            // then storage permission, then SetRingtoneService.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(1, trackIndex);
                    }
                    else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            }

            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(2, trackIndex);
                    }
                    else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            }

            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(3, trackIndex);
                    }
                    else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            }

            case 4: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String value = buildListeningText(audioItem);
                            if (value.length() == 0) {
                                String text = getString(R.string.listening_to, AppUtils.getAppName(Radio165086.this, themeIndex));
                                value = text;
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, value);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog reads it
                        // to start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Downloads with auto-play: the service gets a PendingIntent that plays this row,
            // carrying the playlist id, manager prefix, title and a nested PendingIntent to reload
            // the playlist.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own RequestCodes.next() value, so the play
                        // and load intents are kept apart rather than matched as one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev531981.app579990.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_MANAGER_PREFIX", Radio165086_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev531981.app579990.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio165086_PlaylistManager.createLoadIntent(this, "Radio165086_playlist.json");
                        playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // sent as an intent with the same uri and auto-play data.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Downloads without auto-play, again only for downloadable items that are not
                    // live streams.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null &&
                        audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the row.
            case 14:
            case 15: {
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only on the row the service is playing from this playlist.
                if (audioService != null && playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioPlaylist);
                    if (playlistIsPlaying) {
                        boolean trackIsValid = playlist.isCurrentIndex(trackIndex);
                        if (trackIsValid) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioPlaylist);
                    if (playlistIsPlaying) {
                        boolean trackIsValid = playlist.isCurrentIndex(trackIndex);
                        if (trackIsValid) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean cacheStateWasChanged = false;
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // Resetting progress to 0 also stops playback when the row is playing, and
                    // otherwise only resets the cached progress; rows are redrawn only if
                    // something changed.
                    if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(trackIndex);
                            audioCacheService.setProgress(uri, 0);
                        }
                        cacheStateWasChanged = true;
                    }
                    else if (audioCacheService != null) {
                        String uri = playlist.getUri(trackIndex);
                        audioCacheService.setProgress(uri, 0);
                        cacheStateWasChanged = true;
                    }
                    if (cacheStateWasChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached file, directly when the cache service is bound, else through
                // an intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
       }
        return true;
    }

    /**
     * Binds to AudioService with the START action unless a bind is bound or pending, registers
     * each receiver once, and refreshes the controls, which does nothing until the service is
     * connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;
                Intent intent = new Intent("com.mivorio.dev531981.app579990.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev531981.app579990.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev531981.app579990.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneServiceFilter = new IntentFilter("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_SET");
            setRingtoneServiceFilter.addAction("com.mivorio.dev531981.app579990.SetRingtoneService.ERROR");
            setRingtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneServiceFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter plistFilter = new IntentFilter("com.mivorio.dev531981.app579990.Radio165086.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plistFilter.addAction("com.mivorio.dev531981.app579990.Radio165086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plistFilter.addAction("com.mivorio.dev531981.app579990.Radio165086.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plistFilter.addAction("com.mivorio.dev531981.app579990.Radio165086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plistFilter.addAction("com.mivorio.dev531981.app579990.Radio165086.PlaylistManager.broadcast.ERROR");
            plistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, plistFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache pass, unbinds, unregisters all three receivers, drops the cached title and seek views
     * so they are looked up again, and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable) {
            if (!Radio165086_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }
}
