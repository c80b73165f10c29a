/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, which
 * it controls by sending it play, pause, stop, previous and next intents. The playlist is either
 * built at once from four parallel resource arrays or, when expandable, loaded, expanded and saved
 * by the playlist manager service, whose results come back as local broadcasts. Broadcasts from
 * the audio service update the title, the time text, the seek bar and the play and pause buttons.
 * Context menu items set a track as a ringtone, notification or alarm sound after permission
 * checks, download, cancel or delete cached copies, or open a track info dialog filled by
 * background tasks. onCreate builds the views and starts the playlist, onStart binds the service
 * and registers the receivers, and onStop undoes that and saves an expandable playlist.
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
 * The activity is its own click listener and the adapter's row click and context menu listener, so
 * control buttons, row taps and long presses all come back to this one instance and share its
 * fields.
 */
public class Radio165083 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means the app index has not been looked up yet; onCreate fills it only while it is still
     * -1. It picks which app name goes into share text when no track title is available.
     */
    int themeId = -1;
    /**
     * Scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it from the
     * live view, onCreate restores it, onPrepareDialog reapplies it with a posted scrollTo, and
     * showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched for progress dialog 3. Context menu group 6 sets it,
     * onPrepareDialog reads it to start the fetch, and it is cleared by showTrackInfo, by
     * cancelling the progress dialog and in onDestroy. It is saved as a parcelable, and a restore
     * that finds it counts as an active fetch in onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * A live-stream URL equal to this value is not fetched again by onPrepareDialog; isNewHtml
     * compares against it. It survives rotation through the saved instance state.
     */
    volatile String lastBadStatusUrl;
    /**
     * True while info dialog 2 is meant to be on screen. showTrackInfo sets it; the OK button and
     * cancelling clear it. onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata, asset or HTML info fetch, or null. It is cancelled with interruption
     * in onDestroy and when the user cancels the progress dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Texts shown by info dialog 2. Each null or empty one hides its heading, its divider line and
     * its text view; they are saved and restored with the instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Swatch colour last reported for the toolbar; also painted on the music controls bar.
     */
    private int toolbarColor;
    /**
     * Sound type code waiting for a permission: 1 ringtone, 2 notification sound, 3 alarm sound.
     * Together with pendingPermissionTarget, which holds the playlist index, it lets permission
     * callbacks finish the request; -1 in both means nothing is pending, and every end of a
     * request resets them.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTarget = -1;
    private ActivityTask pendingCacheTask;
    /**
     * Whether the playlist comes from the playlist manager. It chooses load versus build in
     * onCreate, a save in onStop and a reload in onRestart, and it survives rotation.
     */
    private boolean playlistExpandable;
    private boolean retainedForConfigChange;
    /**
     * May be swapped for the service's own Playlist instance when both are the same playlist, so
     * index and mode changes made here also reach the service.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    protected RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, present only while the menu keeps the refresh entry; null otherwise,
     * which makes the spin helpers fall back to the progressRunning flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressRunning records a spin requested before the menu existed, so onCreateOptionsMenu can
     * start it later; refreshNeeded decides whether the refresh entry is kept at all. Both survive
     * rotation.
     */
    private boolean progressRunning, refreshNeeded;
    private SeekBar seekBar;
    private TextView timeCurrentView, trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    private Toast toast = null;
    private String statusText;
    /**
     * Tint for the control icons and texts; keeps this initial value until applyToolbarColors
     * resolves a colour from the swatch or the toolbar theme.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and unbinding; bindPending marks a bind in
     * flight. onStart binds only when both are false, so repeated starts do not stack bindings,
     * and onStop clears both after unbinding.
     */
    private boolean serviceBound = false, bindPending = false;
    /**
     * Gate both the context menu entries and their handlers; as initialised only sharing is
     * enabled, and share also appears as an always-shown toolbar action.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false,
            shareAllowed = true, shareInOptionsMenu = true;
    private boolean cacheBound;
    /**
     * Set only for a fresh launch that did not come from the notification. The first time both
     * playlist and service are present, track 0 is started if allowed and the flag is cleared.
     */
    private boolean autoPlayPending;
    /**
     * Visibility phase of the time text, flipped on every blink tick.
     */
    private boolean textBlinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo and onPrepareDialog
     * use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    private Radio165083.CacheSyncTask syncTask;
    private static boolean firstRun = true;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It wins over
     * autoPlayPending and is consumed once, by refreshAdapter or onServiceConnected, whichever
     * sees both playlist and service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio165083_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour; the controls then keep their current background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // Icons are recoloured on every callback; a textColor of -1 makes applyToolbarColors
        // resolve the colour from the toolbar theme instead.
        applyToolbarColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts only reach receivers in this process; the same manager registers and
        // unregisters all three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio165083_activity_title);
        // The controls stub is inflated with View.NO_ID, so R.id.music_controls finds the inflated
        // layout afterwards.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only if not yet cached and gets a listener only if the
        // inflated layout contains it, so a layout without a button still works.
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

        // Associate playlist RecyclerView with a LayoutManager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the list itself, which lets RecyclerView skip relayout of its
        // parent on item updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getAppIndex(this);
        }

        boolean trackInfoTaskActive = false;
        // Restores dialog, title and refresh state written by onSaveInstanceState.
        // trackInfoTaskActive becomes true when the info dialog was showing or a fetch was in
        // flight; in that case the cached playlist is requested with a maximum age of 0 rather
        // than one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoTaskActive = showingTrackInfo;
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoTaskActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is written straight back into the title view and into
            // statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        boolean fromNotification = false;
        if (startingIntent != null) {
            // A missing extra yields -1, so only an explicit index requests autoplay of a specific
            // track.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }

        // A rotation restore has saved state and a notification tap sets fromNotification, so
        // neither starts playback by itself; only a fresh normal launch may.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Load or build the playlist for the list
        if (!Radio165083_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio165083_track_types, R.array.Radio165083_track_files);
            // An expandable playlist is loaded from the playlist cache; while the
            // track info dialog is involved any cached copy is accepted.
            if (playlistExpandable) {
                refreshNeeded = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before it widens to
                // long.
                long maxAge = 1000 * 60 * 60 * 24; // One day
                if (showingTrackInfo || trackInfoTaskActive) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable case: the playlist is built synchronously from the files, titles,
                // descriptions and types arrays. Its id is the class name, the same id
                // expandPlaylist uses, so both ways of building give the playlist the same
                // identity.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio165083/radio_playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio165083_track_files, R.array.Radio165083_track_titles, R.array.Radio165083_track_descriptions, R.array.Radio165083_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.playMode = currentPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // audioService is still null here on a fresh instance because binding starts in
                // onStart, so any autoplay waits for onServiceConnected.
                refreshAdapter();
            }
        } else {
            // A restored instance already has these flags from its saved state, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                // If the playlist is waiting or in progress
                // then let's show that to the user by making
                // the refresh button spin.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio165083_track_types, R.array.Radio165083_track_files);
            }
            // The refresh item spins only while an expansion, not a plain load, is running.
            if (Radio165083_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Current screen rotation is kept in displayRotation.
            displayRotation = display.getRotation();
        }
        // -1 makes the control colours come from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When enabled, share is forced into the toolbar with its own icon; otherwise the entry is
        // removed from the menu.
        if (shareInOptionsMenu) {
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
        // The refresh entry exists only while refreshNeeded is true. A spin recorded in
        // progressRunning before the menu existed is replayed now; startRefreshAnimation then
        // clears the flag because the item can spin itself.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat mode items count as handled only when a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shuffle items apply the mode but leave handled false, so the superclass also
            // receives the item.
            case R.id.shuffle_mode_off:
                applyPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
                handled = false;
                break;
            // This entry always answers with a no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text prefers the service's now-playing text, skipping the no-track
            // placeholder, and appends the URI of a remote current item after a space. Without a
            // service track it uses the local playlist's current item through buildTitle, and as a
            // last resort the listening-to string with the app name.
            case R.id.share: {
                String audioText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        audioText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo != null && trackInfo.isRemote()) {
                        if (audioText.length() > 0) {
                            audioText += " ";
                        }
                        audioText += trackInfo.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioText = buildTitle(playlist.getCurrentItem());
                }
                if (audioText.length() == 0) {
                    audioText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, audioText);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
            // The scroll position is saved before expanding because refreshAdapter restores it
            // when the expanded playlist arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Stop is sent as an intent to the service class rather than called directly, so the
            // service handles it like other commands.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        // If we didn't handle the item, call super.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int index) {
        // RecyclerView reports -1 for a row with no adapter position, so such taps are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id carries the playlist index;
     * onContextItemSelected switches on the group and reads the index back. Invalid indexes get no
     * menu entries at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as the flag; setAsSound checks telephony
            // again before acting.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        String title;
        AudioItem audioItem;
        int itemId = item.getItemId();
        // An item id of -1 carries no playlist index, so the whole selection goes to the
        // superclass.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Sound groups 1 to 3 first need permission to write system settings; without it
                // the request code and index are parked and the settings screen is offered. With
                // it, saveToStorage goes on to the storage permission.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveToStorage(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveToStorage(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveToStorage(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // Shares one track's title built by buildTitle; a missing playlist or item only
                // shows an error toast.
                case 4:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem trackInfo = playlist.getItem(itemId);
                            if (trackInfo != null) {
                                title = buildTitle(trackInfo);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Group 6 only records the item and shows progress dialog 3; onPrepareDialog
                // starts the actual fetch from pendingTrackItem.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3); // getting track info
                        }
                    }
                    break;
                // Download-then-play: a PLAY intent for this track is wrapped in a PendingIntent
                // and given to the cache service together with the track URI. Live streams and
                // non-downloadable items are skipped.
                case 11:
                    // Download the selected track and play it when it's ready
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(itemId);
                        // If the audio item is live streaming then we can't download it
                        if (trackInfo != null && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream()) {
                            // A fresh request code per download matters because
                            // PendingIntent.getService with the same code and an equal intent
                            // (extras are ignored when comparing) returns the existing one with
                            // its old extras, so two tracks could end up playing the same index.
                            int requestCode = RequestCodes.next();
                            title = trackInfo.title;
                            Intent playIntent = new Intent("com.mivorio.dev531981.app579990.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio165083_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev531981.app579990.extra.TITLE", title);
                            }
                            // The play intent also carries a separate PendingIntent for the
                            // playlist manager's load of the saved playlist file, again under its
                            // own request code.
                            Intent loadIntent = Radio165083_PlaylistManager.createLoadIntent(this, "Radio165083_playlist.json");
                            playIntent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // With a cache service connection the download is requested
                                // directly; when cacheService is null the same URI, autoplay flag
                                // and PendingIntent travel in a DOWNLOAD intent to the service
                                // instead.
                                if (cacheService != null) {
                                    cacheService.download(trackInfo.uri, false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", trackInfo.uri);
                                    intent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download with no autoplay, under the same live-stream and downloadable
                // checks as group 11.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        // If the audio item is live streaming then we can't download it
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531981.app579990.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the cache service connection; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing; autoplay is switched off first so the service does not move
                // on by itself.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // When the row is the service's current track, playback stops and the saved
                // progress is reset to 0; for any other row only the progress is reset, and only
                // if the cache service is present. The list redraws only when something was
                // actually reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean stopped = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            stopped = true; // We had content to stop
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                                stopped = true; // We had content to stop
                            }
                        }
                        if (stopped) {
                            // Cause playlist adapters (if they're new) to update themselves
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly through the cache service when connected,
                // otherwise via a DELETE intent with the URI.
                case 19:
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(itemId);
                        if (trackInfo != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackInfo.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev531981.app579990.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app579990.extra.FROM_URI", trackInfo.uri);
                                startService(intent);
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
        // Every handled group returns true even when its guards skipped the action.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        // Play hands this playlist to the service first, then starts at the playlist's current
        // index, or 0 when there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (currentPlaylistMode() == Playlist.PlayMode.SEQUENTIAL) {
                applyPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 returns from the system write-settings screen. The decision rests on
            // canWriteSettings rather than resultCode; if granted and a request is parked,
            // saveToStorage continues it and may still ask for storage permission.
            case 50: // write settings request
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingPermissionTarget != -1) {
                        saveToStorage(pendingPermissionCode, pendingPermissionTarget);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingPermissionTarget = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request codes 1 to 3 are the sound type codes passed by saveToStorage, and
            // pendingPermissionTarget still holds the track index, so a grant finishes the
            // matching sound request.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The parked request is cleared after every result, granted or not, including codes
        // handled by the superclass.
        pendingPermissionCode = -1;
        pendingPermissionTarget = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same container once a delayed ad load is signalled.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled with interruption so no result arrives for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause means the scroll position and playback snapshot are current
        // whenever the activity leaves the foreground.
        saveScrollPosition();
        retainedForConfigChange = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved only when the manager is not already saving or
        // expanding, so two jobs do not write the same file at once.
        if (playlistExpandable && !Radio165083_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding resets both binding flags so the next onStart binds again; audioService itself
        // is left set.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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
        // Dropping the cached title view makes the next updateNowPlaying rewrite the title, since
        // it sets the title only when trackTitleView is null; the seek bar is looked up again on
        // the next Stopped state.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After being stopped, an expandable playlist follows the manager's last status: EXPANDED
        // triggers a new expansion, SAVED reloads the file accepting a copy up to one day old, and
        // any other status changes nothing.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus expandStatus = Radio165083_PlaylistManager.readStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expandStatus == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24; // One day
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        // Binding uses a START action with player type 3; BIND_AUTO_CREATE creates the service if
        // needed, and audioService is only set later in onServiceConnected.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            intent = new Intent("com.mivorio.dev531981.app579990.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once, guarded by its null field; onStop unregisters it and
        // sets the field back to null so the next onStart registers again.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev531981.app579990.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev531981.app579990.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(
                        audioReceiver,
                        audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev531981.app579990.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver,
                        ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev531981.app579990.Radio165083.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev531981.app579990.Radio165083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev531981.app579990.Radio165083.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev531981.app579990.Radio165083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev531981.app579990.Radio165083.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver,
                        playlistFilter);
            }
        }

        // Because audioService is kept across onStop, after a restart this can already show the
        // last known service's state before the new connection arrives.
        updateNowPlaying();
    }

    private String soundTypeName(int type) {
        // Only the ringtone, notification and alarm types map to a name; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * True when the service's playlist is this playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so no runtime
        // check is needed and the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on
        // devices without a phone radio, returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    // Falls back to the playlist's or the service's mode when no mode is set.
    private Playlist.PlayMode currentPlaylistMode() {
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

    private SharedPreferences getAudioPreferences() {
        // Repeat and shuffle modes live in one named preferences file rather than the per-activity
        // file used for scroll state.
        return getSharedPreferences("com.mivorio.dev531981.app579990.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the play mode to the local playlist and to the service's playlist, which can be
     * different objects, then persists the enum name under PLAYLIST_MODE with a synchronous
     * commit. A null or empty message shows no toast, as on the menu path.
     */
    private void applyPlaylistMode(Playlist.PlayMode playMode, String message) {
        if (playlist != null) {
            playlist.playMode = playMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playMode = playMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode: the service is told through setRepeatMode, the local playlist
     * field is set, and the enum name is stored under REPEAT_MODE.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Expansion is started through the application context so the job does not hold this activity.
     * The manager's shared current playlist is first set to a playlist carrying only folder, mode
     * and id; the resource array ids, file name and save-after-expanding flag travel as extras.
     * The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent(
                        "com.mivorio.dev531981.app579990.Radio165083.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Radio165083_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio165083/radio_playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playMode = currentPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        // setCurrentPlaylist stores the object in the manager's static slot, so it must happen
        // before startService.
        Radio165083_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165083_track_files);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165083_track_titles);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165083_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165083_track_types);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165083_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved playlist file if it is no older than maxAgeMillisecs. The
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver start an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent =
                new Intent(
                        "com.mivorio.dev531981.app579990.Radio165083.PlaylistManager.action.LOAD",
                        null, this, Radio165083_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165083_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * One Toast is reused, so quick successive messages replace its text instead of queuing
     * several toasts.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * With the refresh item present the spin starts at once and nothing remains pending; without
     * it the request is kept in progressRunning until onCreateOptionsMenu can act on it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * progressRunning is cleared in both cases, so a stop also cancels a spin that was still
     * waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position. Autoplay runs only when both playlist and service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter =
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio165083);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Start the requested or the first track once both playlist and service are present
        if (playlist != null && audioService != null) {
            // autoPlayTrack wins over autoPlayPending. For example AutoPlayTrack=2 with the
            // service stopped plays index 2, then both values are cleared so it cannot repeat.
            if (autoPlayTrack >= 0) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or when it is paused on some
                // other playlist. This keeps a track the user is already listening to from
                // restarting.
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither autoplay request is pending, so there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Lower-casing "Radio" and appending "_event" gives "radio_event".
     */
    private static String getAnalyticsEvent() {
        String fromActivity = "Radio".toLowerCase();
        String event = fromActivity + "_event";
        return event;
    }

    /**
     * Title plus whichever of artist, album and year are present in brackets, separated by ", ".
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a remote
     * item then gets a space and its URI. Without a title only the URI is used. The result is
     * always wrapped in the listening-to string.
     */
    private String buildTitle(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = audioItem.title;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * A textColor of -1 takes the primary colour of the resolved toolbar theme; if no theme
     * resolves, accentColor keeps its previous value. secondaryColor defaults to the accent and
     * takes the theme's accent colour when a theme exists. Play, pause and stop icons and the
     * title and time texts get the accent.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The current playlist is published through the manager's static slot before SAVE starts,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.mivorio.dev531981.app579990.Radio165083.PlaylistManager.action.SAVE",
                        null, this, Radio165083_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.FILENAME", "Radio165083_playlist.json");
        Radio165083_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Checks the storage permission before setting a track as a ringtone,
    // notification sound (request code 2) or alarm sound (request code 3).
    private void saveToStorage(int requestCode, int index) {
        // The request is parked first so the permission callbacks and the rationale dialog can
        // find the sound type and the index.
        pendingPermissionCode = requestCode;
        pendingPermissionTarget = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request waits for the user's answer; OK requests the
            // storage permission with the parked code, and cancel or back clears the parked
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Radio165083.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                } else {
                                    pendingPermissionCode = -1;
                                    pendingPermissionTarget = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionTarget = -1;
                            }
                        });
                return;
            }
            // The sound type code doubles as the permission request code, which
            // onRequestPermissionsResult maps back to a sound type.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission already held: the sound is set at once and the parked request cleared.
        switch (requestCode) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * Parks the request and offers the system write-settings screen for this package under request
     * code 50; onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionCode = requestCode;
        pendingPermissionTarget = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev531981.app579990"));
                            startActivityForResult(intent, 50);
                        } else {
                            pendingPermissionCode = -1;
                            pendingPermissionTarget = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTarget = -1;
                    }
                });
    }

    /**
     * Checks in order, each with its own toast: external storage mounted, playlist present, valid
     * index, not a live stream, and telephony when setting a ringtone. Only then does
     * SetRingtoneService receive the item, the playlist's folder and the sound type.
     */
    private void setAsSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev531981.app579990.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * False without a cache service connection or a file name; otherwise checks the file at the
     * cache service's path for that name.
     */
    private boolean localFileExists(String localName) {
        return cacheService != null && localName != null && localName.length() > 0
                && new File(cacheService.getFilePath(localName)).exists();
    }

    final private ServiceConnection audioConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    // The binder is expected to be a ServiceBinder; the service instance comes
                    // from its serviceRef.
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;
                    updateNowPlaying();

                    // A service already paused on this playlist stops the time blink so the text
                    // stays steady.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopTextBlink();
                    }

                    // Give the service the activity's playlist if it has none, or
                    // share the service's instance if both are the same playlist
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // A service with no playlist, or an empty one, is given this activity's
                        // playlist with autoplay off.
                        if (servicePlaylist == null || servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        } else if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                        boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Playback may start when the service is stopped, or paused on another
                        // playlist. Example: paused on this playlist gives false, so reopening the
                        // screen does not restart what the user paused.
                        boolean canStart = audioService.isStopped() || (audioService.isPaused() && !thisPlaylist);
                        if (autoPlayTrack >= 0) {
                            if (canStart) {
                                playTrack(autoPlayTrack);
                            }
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            if (canStart) {
                                playTrack(0);
                            }
                            autoPlayPending = false;
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Only the bound flag drops; audioService keeps its last reference.
                    serviceBound = false;
                }
            };

    final private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    // The binder is expected to be a ServiceBinder; the cache file names are set
                    // as soon as the service is available.
                    cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheBound = true;
                    cacheService.setCacheFile("audio_cache.dat");
                    cacheService.startLoaderIfAvailable("Radio165083_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    cacheBound = false;
                    // A queued cache task is dropped when the cache service goes away.
                    pendingCacheTask = null;
                }
            };

    final private BlinkTimer blinkUpdater =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    // Each tick flips the time text between visible and invisible; nothing happens
                    // until the view has been looked up. STATE_CHANGED starts the timer for
                    // Stopped, Preparing and Playing, and Paused stops it.
                    if (timeCurrentView == null) {
                        return;
                    }
                    if (textBlinkOn) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    textBlinkOn = !textBlinkOn;
                }
            });

    /**
     * Reads the service position and shows it, then reposts itself one second later only while the
     * service is playing, so the loop ends by itself when playback stops.
     */
    final private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 shows "0:00"; setProgress clamps -1 to the bar's minimum.
                if (position != -1) {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                // Repeat update after a second
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                } else {
                    setTimeText("0:00");
                }
                // Repeat update after a second
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void setTrackTitle(String text) {
        // statusText is what onSaveInstanceState saves, so the title survives rotation even
        // without the view.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        // The view is looked up on first use and cached until onStop drops the cached views.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, as with an empty list, and is stored as 0.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        // getPreferences gives a file private to this activity; the playback state name and
        // current track index are stored alongside the scroll index.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to the top row when nothing was saved.
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isActive) {
        boolean isPlaying = false;
        // The pause button shows only when the caller reports activity and the service is on this
        // playlist; otherwise the play button shows.
        if (isActive && isPlayingThisPlaylist()) {
            isPlaying = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The local current index moves even without a service. The item is looked up through the
     * adapter, and the service is driven only when both the item and the service exist.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app579990.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying rewrite the title for the new
            // track.
            trackTitleView = null;
            // If the service is not bound, the play intent is also used to bind, and
            // updateNowPlaying waits for onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void updateNowPlaying() {
        // Nothing is shown for a service playing some other playlist.
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            String time = position != -1
                    ? TimeFormatter.format(position)
                    : "0:00";
            setTimeText(time);
            // The first progress tick is scheduled one second out; progressUpdater then keeps
            // itself going while playback lasts.
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private boolean isNewHtml(String html) {
        // A null URL never counts as new, so it is not fetched.
        return html != null && !html.equals(lastBadStatusUrl);
    }

    private void stopTextBlink() {
        if (blinkUpdater != null) {
            blinkUpdater.stop();
        }
    }

    /**
     * Rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Reconciles the cache state of every playlist item in the background and reports whether
     * anything changed, so onPostExecute can redraw the list. activity must be set before execute,
     * because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio165083 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a cache service connection nothing is checked and the result
            // is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean wifiActive = NetworkState.isWifiConnected();
                boolean networkActive = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    changed = handleServiceCase(wifiActive, networkActive, thisPlaylist, activity.playlist);
                } else {
                    changed = handleNoServiceCase(wifiActive, activity.playlist);
                }
            }
            return changed;
        }

        /**
         * With a service, the comparison item is the service's current item when it plays this
         * playlist, otherwise an empty item. The loop stops early once the task is cancelled.
         */
        private boolean handleServiceCase(boolean wifiActive, boolean networkActive, boolean thisPlaylist, Playlist playlist) {
            boolean changed = false;
            AudioItem audioItem = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
            int count = playlist.size();
            for (int x = 0; x < count; ++x) {
                if (isCancelled()) {
                    break;
                }
                AudioItem trackInfo = playlist.getItem(x);
                if (trackInfo != null) {
                    String url = trackInfo.uri;
                    boolean sameItem = trackInfo.isSameAs(audioItem);
                    boolean needSave = false;
                    // A locked item stays locked only on Wi-Fi with its local file present,
                    // otherwise it is unlocked. An unlocked DOWNLOADED item is locked under the
                    // same condition, otherwise reset to NONE.
                    if (activity.cacheService.isDownloaded(url)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        if (cacheItem.locked) {
                            boolean doNothing = wifiActive && activity.localFileExists(cacheItem.fileName);
                            if (!doNothing) {
                                activity.cacheService.setLocked(url, false);
                                needSave = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean doNothing = wifiActive && activity.localFileExists(cacheItem.fileName);
                            if (doNothing) {
                                activity.cacheService.setLocked(url, true);
                            } else {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            needSave = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        boolean isPlaying = cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING;
                        // A QUEUED item starts downloading when any network is up, if downloadable
                        // and not live. A PLAYING or STREAMING item that is not the service's
                        // current item on this playlist is marked STOPPED.
                        if (networkActive && cacheState == CacheItem.CacheState.QUEUED) {
                            if (trackInfo.isDownloadable() && !trackInfo.type.isLiveStream()) {
                                activity.cacheService.downloadFile(trackInfo.uri);
                            }
                        } else if (isPlaying && !(thisPlaylist && sameItem)) {
                            activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                            needSave = true;
                        }
                    }
                    // The service's current track on this playlist mirrors the service: STREAMING
                    // or PLAYING while playing, PAUSED while paused, unchanged while stopped.
                    if (thisPlaylist && sameItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                            }
                            needSave = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            needSave = true;
                        }
                    }
                    if (needSave) {
                        changed = true;
                    }
                }
            }
            return changed;
        }

        /**
         * Without a service only the lock and DOWNLOADED rules apply; queued and playing states
         * are left as they are.
         */
        private boolean handleNoServiceCase(boolean wifiActive, Playlist playlist) {
            boolean changed = false;
            int count = playlist.size();
            for (int x = 0; x < count; ++x) {
                if (isCancelled()) {
                    break;
                }
                AudioItem trackInfo = playlist.getItem(x);
                if (trackInfo != null) {
                    String url = trackInfo.uri;
                    boolean needSave = false;
                    if (activity.cacheService.isDownloaded(url)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        if (cacheItem.locked) {
                            boolean doNothing = wifiActive && activity.localFileExists(cacheItem.fileName);
                            if (!doNothing) {
                                activity.cacheService.setLocked(url, false);
                                needSave = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean doNothing = wifiActive && activity.localFileExists(cacheItem.fileName);
                            if (doNothing) {
                                activity.cacheService.setLocked(url, true);
                            } else {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            needSave = true;
                        }
                    }
                    if (needSave) {
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // The list redraws only when the task was not cancelled and at least one item changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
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

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes dialog 3, so
                        // the next showDialog(3) builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2: // track info
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Dialog 3 starts the info fetch. Live streams use MetadataTask, assets are read
            // locally, and everything else goes through HtmlInfoTask.
            case 3: {
                // Copied to a final local so the posted runnables and listeners below see this
                // item even if the field changes later.
                final AudioItem trackInfo = pendingTrackItem;
                if (trackInfo != null) {
                    if (trackInfo.type.isLiveStream()) {
                        String url = trackInfo.uri;
                        // A live URL that equals lastBadStatusUrl is not fetched again, and the dialog
                        // shows empty metadata instead.
                        if (isNewHtml(url)) {
                            pendingTrackItem = trackInfo;
                            MetadataTask metadataFetchTask = new MetadataTask(new MetadataDownloadListener(this, trackInfo));
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(url);
                        } else {
                            showTrackInfo(trackInfo, ShoutcastInfo.empty());
                        }
                        break;
                    }
                    pendingTrackItem = trackInfo;
                    TrackInfoCallback listener = new TrackInfoLoadCallback(this, trackInfo);
                    // Assets are read locally, everything else is fetched by URL
                    if (trackInfo.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String url = trackInfo.uri;
                            // Asset paths are prefixed with the playlist folder, or the default
                            // folder without a playlist. Example: folder
                            // "Radio165083/radio_playlist_2" and URI "a.mp3" open
                            // "Radio165083/radio_playlist_2/a.mp3".
                            String folder = playlist != null ? playlist.folder : "Radio165083/radio_playlist_2";
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(url);
                            assetInfoTask.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackInfo, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        HtmlInfoTask htmlInfoTask = new HtmlInfoTask(listener);
                        trackInfoTask = htmlInfoTask;
                        htmlInfoTask.execute(trackInfo.uri);
                    }
                } else {
                    // With no pending item there is nothing to fetch; removal of dialog 3 is
                    // posted so it runs after this prepare step returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            case 2:
                // The info dialog is filled only while it is meant to show; each section is shown
                // or hidden by the same null-or-empty test.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied in a posted runnable, after
                                // layout, when the scroll view has its content height. This only
                                // happens when there is a description.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Clears the fetch state at once, then does all dialog work in a runnable posted to the main
     * thread. Example for real metadata: track title "Station" and song title "Tune" give
     * "Station", a blank line, then "Tune". The status block lists online or offline, listeners,
     * peak, maximum and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem trackInfo, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                // Listener statistics are built only for real metadata. The title gets a blank
                // line and then the song title when the song title is not empty.
                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                    String newLine = System.getProperty("line.separator");
                    String songTitle = shoutcastInfo.getSongTitle();
                    trackInfoTitle = songTitle.length() > 0
                            ? trackInfo.title + newLine + newLine + songTitle : trackInfo.title;
                    trackInfoShoutcast =
                            getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                    getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine +
                                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine +
                                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine +
                                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                } else {
                    trackInfoTitle = trackInfo.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are blanked, so only title, status block and description
                // can appear.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = trackInfo.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                // lastBadStatusUrl is not changed here.
                isNewHtml(trackInfo.uri);
            }
        });
    }

    /**
     * Both buttons share okListener, which tells them apart by the which argument; back or touch
     * outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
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
     * Handles the playlist manager's results: a loaded or expanded playlist is adopted and handed
     * to the service, a failed load starts an expansion, and an expansion error stops the refresh
     * spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531981.app579990.Radio165083.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If the audio service has a playlist and it's the same as the
                // one we just loaded, then let's synchronize our instance
                // with the service's instance
                boolean sharingPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sharingPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode playMode = currentPlaylistMode();
                Playlist newPlaylist = Radio165083_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The manager's playlist replaces the local one with repeat reset to OFF and
                    // the current play mode kept.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    // After a load the playlist is saved again through the manager.
                    savePlaylist();
                    if (sharingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A service paused on this playlist stops the blink, as in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopTextBlink();
                    }
                }
            } else if ("com.mivorio.dev531981.app579990.Radio165083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app579990.Radio165083.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If the audio service has a playlist and it's the same as the
                // one we just loaded, then let's synchronize our instance
                // with the service's instance
                boolean sharingPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sharingPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode playMode = currentPlaylistMode();
                Playlist newPlaylist = Radio165083_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    if (sharingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spin stops after an expansion even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531981.app579990.Radio165083.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531981.app579990.Radio165083.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev531981.app579990.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // define.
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

        // Carries the service's current track over to the new playlist and hands it to the service.
        private void syncWithServicePlaylist(Playlist newPlaylist) {
            if (audioService != null && newPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.ensureInitialized();
                    // When the service's playlist differs from the current one, it must still be
                    // the same playlist as the new one, or nothing is handed over. The service's
                    // index is kept if it still points at the service's current item; otherwise
                    // the item is searched in the new playlist, first as an item, then by URI.
                    // Example: the service's track moved from index 4 to 2, so indexOf returns 2.
                    if (!servicePlaylist.isEqualTo(playlist)) {
                        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }
                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem servItem = audioService.getCurrentItem();
                            if (servItem != null) {
                                index = newPlaylist.indexOf(servItem);
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(servItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    // The playback state is copied so the new playlist reports what the service is
                    // doing.
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 3;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from audio service broadcasts; every broadcast is ignored while the
     * service is not on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app579990.extra.PLAYER_TYPE", 0);
                // A state name the enum does not define, or a missing one, makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // The seek bar is looked up here on a stop and reused by later position
                        // updates and progress ticks.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkUpdater != null && timeCurrentView != null) {
                            blinkUpdater.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared unless it already shows the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkUpdater != null && timeCurrentView != null) {
                            blinkUpdater.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkUpdater != null && timeCurrentView != null) {
                            blinkUpdater.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopTextBlink();
                        break;
                    default:
                        break;
                }
                // After any state change the list redraws so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app579990.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0 and shows "0:00".
                    int position = intent.getIntExtra(
                            "com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                } else {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev531981.app579990.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                }
            } else if ("com.mivorio.dev531981.app579990.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder. While the service is stopped, new
                // text is blanked unless the placeholder is already showing; for example after a
                // stop, a late title update does not bring back the old title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev531981.app579990.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev531981.app579990.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.mivorio.dev531981.app579990.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
