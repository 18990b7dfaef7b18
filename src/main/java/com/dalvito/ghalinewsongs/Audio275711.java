/*
 * Runs a music screen that lists a playlist in a RecyclerView, with play, pause, previous, next,
 * shuffle and repeat controls, and plays tracks through a bound AudioService. The playlist is
 * either built from resource arrays or, when loadFromResources reports it expandable, loaded,
 * expanded and saved by the Audio275711_PlaylistManager service, which reports back by local
 * broadcast. onStart binds the audio and cache services and registers three receivers, and onStop
 * undoes each of these, so the shared fields playlist, audioService and audioCacheService may be
 * null at any time. A per-track context menu sets ringtones after settings and storage permission
 * steps, shares text, fetches track info asynchronously into managed dialogs, and drives caching.
 * A CacheSyncTask reconciles cache entries with files on disk and the player state.
 */
package com.dalvito.ghalinewsongs;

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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.view.SubMenu;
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
 * Activity that is both the click listener of the control buttons and the item and context-menu
 * listener of the PlaylistAdapter, so row taps and long presses arrive in onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio275711 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int. It is passed to loadPlaylist as
     * the maximum age of the saved playlist on a normal start and on onRestart, while onCreate
     * passes 0 instead when track info was showing or being fetched.
     */
    private static final int MIN_LIST_REFRESH_MSECS = 24 * 60 * 60 * 1000; // 24 hours

    /**
     * Key in the activity's private preferences for the first fully visible row. savePlaybackState
     * writes it and refreshAdapter scrolls back to it.
     */
    private static final String LAYOUT_POSITION = "listIndex";

    /**
     * Managed dialog ids for showDialog. The progress dialog (3) is shown while info is fetched,
     * and the info dialog (2) shows the result; onCreateDialog and onPrepareDialog switch on these
     * values.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    static final int TRACK_INFO_DIALOG = 2;

    /**
     * Saved-state bundle keys. Each is written in onSaveInstanceState and read back in onCreate
     * into the field of the same meaning.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

    /**
     * Keys for the text of the track info dialog, so the dialog's content and scroll offset
     * survive recreation of the activity.
     */
    private static final String TRACK_TITLE = "TrackInfoTitle";
    private static final String TRACK_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_ARTIST = "TrackInfoArtist";
    private static final String TRACK_YEAR = "TrackInfoYear";
    private static final String STATION_INFO = "TrackInfoShoutcast";
    private static final String TRACK_INFO = "TrackInfoDescription";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_SCROLL = "TrackInfoScrollY";

    /**
     * Intent extra naming a track index to start on launch; -1, also the default when the extra is
     * absent, means none.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Stays -1 until onCreate resolves it through AppInfo; it picks the app name used as fallback
     * share text.
     */
    int themeIndex = -1;

    /**
     * The values 1 to 3 serve both as runtime-permission request codes and as pendingRequestCode,
     * which selects the ringtone type once permission is granted. 50 identifies the return from
     * the system write-settings screen in onActivityResult.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM_SOUND = 3;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Carry the chosen ringtone kind and track position across the settings and permission
     * dialogs, whose results arrive in separate callbacks. Both are -1 when nothing is pending,
     * and every cancel, refusal or completed attempt resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private int toolbarColor;
    /**
     * ARGB tint colors, with alpha 0xDF = 223 of 255, about 87% opaque white. applyThemeColors
     * replaces both with the theme's icon and active colors.
     */
    private int defaultIconColor = 0xDFFFFFFF;
    private int activeIconColor = 0xDFFFFFFF;

    /**
     * Gate both the building of the context menu and the handling of its selection, so a group is
     * ignored in onContextItemSelected even if it was somehow added.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * serviceBindRequested prevents a second bindService while a connection is still pending, and
     * serviceBound becomes true only in onServiceConnected. onStop resets both so the next onStart
     * binds again.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    /**
     * Content of the track info dialog. It is filled before showDialog(TRACK_INFO_DIALOG), read in
     * onPrepareDialog, and saved across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private String statusText;
    int trackInfoScrollY;

    /**
     * Track to play once both the playlist and the service are available. It is consumed, reset to
     * -1, by refreshAdapter or onServiceConnected, whichever gets there first.
     */
    private int autoPlayTrack = -1;

    /**
     * When true, asks refreshAdapter or onServiceConnected to start playback at index 0.
     * autoPlayTrack is checked before it.
     */
    private boolean autoPlayPending;
    /**
     * Records that the refresh spinner should start once the options menu provides the refresh
     * item.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     */
    private boolean needRefresh;

    private PlayerType streamType = PlayerType.STREAM;

    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so its Runnables run on the thread that created it. The info
     * fetch callbacks post through it to change dialogs and fields there.
     */
    private final Handler handler = new Handler();

    private int lastRotationIndex = -1;

    /**
     * Reused by showToast so that a new message replaces the text of the visible toast.
     */
    private Toast toast = null;

    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService audioCacheService;

    private boolean playlistExpandable;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Playlist shown in the list. onServiceConnected may swap it for the service's own matching
     * instance, so both then work on one object.
     */
    private Playlist playlist;
    /**
     * Track whose info is being fetched. onPrepareDialog of the progress dialog starts the fetch
     * from it, and it is saved in state so a recreated activity can fetch again.
     */
    AudioItem pendingItem;

    /**
     * Running info fetch. Cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared once its info is shown.
     */
    InfoTask pendingTask;
    /**
     * Url of the last live station whose info fetch failed; hasNewHtml refuses to fetch that url
     * again. volatile makes a write by one thread visible to reads on others.
     */
    volatile String lastBadHtml;

    private View trackInfoView;

    private AudioCacheApi cacheState;

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean sharedFlag = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Cache reconciliation task started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Refresh menu item whose action view serves as the spinner. It is null whenever the menu has
     * not been created yet or the item was removed.
     */
    private MenuItem refreshItem;

    /**
     * True only with a bound service whose playlist matches this one. It decides whether prev and
     * next go to the service or only move the local selection, and whether service broadcasts are
     * acted on.
     */
    private boolean isPlayingThisPlaylist() {

    	return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275711_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * "Audio" lowercased plus the suffix gives "audio_event".
     */
    private static String getEventName() {

        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Sets up controls and list, restores saved fields, then either builds the built-in playlist
     * at once or asks the playlist manager to load one. Service binding and receiver registration
     * wait until onStart, so nothing here can yet talk to the audio service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Intent intent;
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio275711_activity_title);
        // Inflates the control bar into its stub. setInflatedId(View.NO_ID) lets the inflated root
        // keep the id from its own layout, which onToolbarSwatchReady looks up as a LinearLayout.
        ViewStub plugins = findViewById(R.id.music_controls);
        if (plugins != null) {
            plugins.setLayoutResource(R.layout.music_controls);
            plugins.setInflatedId(View.NO_ID);
            View content = plugins.inflate();
            if (content == null) {
                plugins.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only while their field is null, because updatePlayPauseButtons
        // fills the same fields lazily as well.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if ((playButton != null)){
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if ((pauseButton != null)){
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleBtn = findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }
        ImageButton repeatBtn = findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        // The layout must contain the recycler, since the following calls dereference it without a
        // check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once, so a value already set is kept.
        if (themeIndex == -1) {
            themeIndex = AppInfo.getThemeIndex(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            trackInfoTitle = savedInstanceState.getString(TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATION_INFO);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts the saved status text straight back into the title view, so the bar does not
            // show a stale or empty title until the service reports.
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE);
        }

        intent = getIntent();
        // A restored screen does not take the track again: the first one already played it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared so that only an explicit request could start playback at index 0.
        autoPlayPending = false;
        // If the manager is already loading, for example for a previous instance, a second load is
        // not started and the result comes in through PlaylistManagerReceiver once onStart
        // registers it.
        if (!Audio275711_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.loadFromResources(this,
                    R.array.Audio275711_track_types, R.array.Audio275711_track_files);
            if (playlistExpandable) {
                // Every now and then we want to refresh the playlist
                long maxAgeMsecs = showingTrackInfo || pendingItem != null ? 0 : MIN_LIST_REFRESH_MSECS;
                needRefresh = true;
                loadPlaylist(maxAgeMsecs);
            } else {
                // We have a regular, built-in playlist
                Playlist.Builder builder = new Playlist.Builder(this);
                // Same fixed key as in expandPlaylist, so the built-in and the expanded playlists
                // carry the same identity.
                builder.key = "Audio275711/playlist_739993_679314_275711";
                builder = builder.withResources(this, R.array.Audio275711_track_files,
                        R.array.Audio275711_track_titles, R.array.Audio275711_track_descriptions,
                        R.array.Audio275711_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the activity's preferences, so the list starts with the user's
                // last choice.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();

                // refreshAdapter returns before its autoplay part here because audioService is
                // still null; the autoplay request then waits for onServiceConnected.
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start while loading, expandability is recomputed, and needRefresh follows
            // it so the refresh item appears; a restored instance already read both from its
            // bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.loadFromResources(this,
                        R.array.Audio275711_track_types, R.array.Audio275711_track_files);
            }
            if (Audio275711_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotationIndex = d.getRotation();
        }
        // Color.WHITE is 0xFFFFFFFF, which is -1 as an int, so this takes applyThemeColors' branch
        // that reads the icon color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sequential and any other mode reload the shuffle drawable and tint it with the active color;
     * SHUFFLE only retints with the default color and keeps whatever drawable is set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffle.setImageDrawable(d);
                    shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffle.setImageDrawable(d);
                    shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * White swatches leave toolbarColor and the control bar background unchanged, but the icon
     * colors are still reapplied with the given icon color.
     */
    @Override
     protected void onToolbarSwatchReady(int c, int iconColor) {

        if (c != Color.WHITE) {
            toolbarColor = c;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconColor);
     }

    /**
     * A white (or -1) color means the toolbar theme's icon color is looked up; if the theme
     * reference is 0, defaultIconColor keeps its earlier value. activeIconColor starts equal to
     * the default and is replaced by the theme's active color when the theme resolves. The play,
     * pause, prev and next buttons and the time texts use the default color, while the shuffle and
     * repeat indicators use the active one.
     */
    private void applyThemeColors(int color) {

        if (color == Color.WHITE) {
            int resId = ThemeUtils.getThemeRef(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getIconColor(ThemeUtils.resolveTheme(this, resId));
                defaultIconColor = color;
            }
        } else {
            defaultIconColor = color;
        }
        activeIconColor = defaultIconColor;

        int resId = ThemeUtils.getThemeRef(this, R.attr.toolbar_theme);
        if (resId != 0) {
            activeIconColor = ThemeUtils.getActiveColor(ThemeUtils.resolveTheme(this, resId), defaultIconColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(defaultIconColor);
        }
        titleText = findViewById(R.id.time_current);
        if (titleText != null) {
            titleText.setTextColor(defaultIconColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        titleText = findViewById(R.id.time_total);
        if (titleText != null) {
            titleText.setTextColor(defaultIconColor);
        }

    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer bound,
     * are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Buttons act only through a bound service; without one, play, pause and stop do nothing,
     * while prev and next still move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Hands the service this playlist before sending play, with the playlist's current
            // index (0 if there is no playlist) as the track to start.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.dalvito.ghalinewsongs.extra.TRACK_INDEX",
                        playlist != null ? playlist.currentIndex() : 0);
                playIntent.putExtra("com.dalvito.ghalinewsongs.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is not playing this playlist, only the local selection moves and
            // the list redraws to show it.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.previousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.nextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as shuffled, so the toggle switches it back to
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step persisted and announced by a
            // toast.
            switch (getRepeatMode()) {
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
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected switches on the group. Example: long-pressing row 3 on a phone adds
     * group 1 with item id 3, and choosing it calls the ringtone flow for position 3.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        // An invalid row gets no menu at all, not even a header.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        item = playlist.itemAt(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, since setRingtoneOfType refuses
        // TYPE_RINGTONE without one.
        if (ringtoneAllowed && hasPhoneRadio()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // The cache and playback entries of onContextItemSelected, each only where its handler
        // acts on this item: a cached track is not downloaded again.
        if (item != null && item.isDownloadable() && !item.source.isLive()
                && (audioCacheService == null || !audioCacheService.isCached(item.url))) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        // Cancel appears only for QUEUED or DOWNLOADING entries and delete only for cached ones,
        // matching what the handlers of groups 13 and 19 can act on.
        if (item != null && audioCacheService != null && audioCacheService.hasItem(item.url)) {
            CacheItem.CacheStatus status = audioCacheService.getCacheItem(item.url).status;
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            if (audioCacheService.isCached(item.url)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        // The playlist is non-null here because of the early return. Pause and stop are offered
        // only when the service holds this playlist and the row is playable.
        boolean loaded = audioService != null && playlist.matches(audioService.getPlaylist())
                && playlist.isPlayable(position);
        if (loaded) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Reset needs a service, and either the loaded track or a cache service to clear stored
        // progress.
        if (audioService != null && (loaded || audioCacheService != null)) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset);
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id as row position;
     * an id of -1 is not one of the rows and goes to the superclass. Handled groups return true
     * even when a check stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	Intent intent = null;
        int position = item.getItemId();
        AudioItem current;

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        	// The ringtone kinds all pass two gates in order: the system write-settings grant
        	// first, then the runtime storage permission. If settings access is missing, the
        	// system screen is opened and onActivityResult resumes the flow.
        	case 1:  // ringtone selected
                if (!ringtoneAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE, position);
                } else {
                    requestWriteSettingsAccess(EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE, position);
                }
                break;

            case 2:  // notification sound selected
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                } else {
                    requestWriteSettingsAccess(EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                }
                break;

            case 3:  // alarm sound selected
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM_SOUND, position);
                } else {
                    requestWriteSettingsAccess(EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM_SOUND, position);
                }
                break;

            case 4:  // share track
                if (!shareAllowed) {
                    break;
                }
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
                current = playlist.itemAt(position);
                if (current == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    break;
                }
                // The result is always wrapped in the listening_to string; the app-name text
                // replaces it only if it comes back empty.
                String title = buildShareText(current);
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getName(this, themeIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain"); // MIME type
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break;

            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case 6:  // track info
                if (playlist == null) {
                    break;
                }
                current = playlist.itemAt(position);
                if (current == null) {
                    break;
                }
                current.source.isLive();

                // The info is fetched when the progress dialog is prepared.
                pendingItem = current;
                showDialog(GETTING_TRACK_INFO_DIALOG);
                break;

            // Builds a play intent for this track and wraps it in a PendingIntent handed to the
            // cache service, so playback starts from the downloaded file once the download
            // finishes. The extra PendingIntent lets the service reload the saved playlist file.
            // IdGenerator.next() gives each PendingIntent its own request code, so one does not
            // replace another with an equal intent.
            case 11: // download and play/stream MP3 file
                if (playlist != null) {
                    AudioItem track = playlist.itemAt(position);
                    if (track != null && track.isDownloadable() && !track.source.isLive()) {
                        int intentId = IdGenerator.next();
                        String trackTitle = track.title;

                        Intent i = new Intent("com.dalvito.ghalinewsongs.audio.action.PLAY", null, this, AudioService.class);
                        i.putExtra("com.dalvito.ghalinewsongs.extra.TRACK_INDEX", position);
                        i.putExtra("com.dalvito.ghalinewsongs.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            i.putExtra("com.dalvito.ghalinewsongs.extra.PLAYLIST_ID", playlist.id);
                        }
                        i.putExtra("com.dalvito.ghalinewsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio275711_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            i.putExtra("com.dalvito.ghalinewsongs.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio275711_PlaylistManager.createLoadIntent(this, "Audio275711_playlist.json");
                        PendingIntent pendingLoad = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        i.putExtra("com.dalvito.ghalinewsongs.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
                        PendingIntent pending = PendingIntent.getService(this, intentId, i, 0);

                        if (pending != null) {
                            // Bound cache service: call it directly; otherwise the same request
                            // goes out as a DOWNLOAD intent carrying the autoplay flag and the
                            // pending play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.url, false, true, pending);
                            } else {
                                i = new Intent("com.dalvito.ghalinewsongs.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.dalvito.ghalinewsongs.extra.FROM_URI", track.url);
                                i.putExtra("com.dalvito.ghalinewsongs.extra.AUTOPLAY", true);
                                i.putExtra("com.dalvito.ghalinewsongs.extra.AUTOPLAY_INTENT", pending);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same checks as group 11, but the file is only queued or downloaded, with autoplay
            // false.
            case 12: // download MP3 file for later
                if (playlist != null) {
                    AudioItem track = playlist.itemAt(position);
                    if (track != null && track.isDownloadable() && !track.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(track.url);
                        } else {
                            intent = new Intent("com.dalvito.ghalinewsongs.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvito.ghalinewsongs.extra.FROM_URI", track.url);
                            intent.putExtra("com.dalvito.ghalinewsongs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; otherwise the selection is dropped silently.
            case 13: // Cancel download of MP3 file
                if (playlist != null && audioCacheService != null) {
                    current = playlist.itemAt(position);
                    if (current != null) {
                        audioCacheService.cancelDownload(current.url);
                    }
                }
                break;
            case 14: // Play MP3 file
            case 15: // Play MP3 file
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the row is
            // playable, the same condition under which the menu offered them.
            case 16: // Pause MP3
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    audioService.startIndex = 0;
                    audioService.setFreshStart(false);
                    intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // Stop MP3
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    audioService.startIndex = 0;
                    audioService.setFreshStart(false);
                    intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // A loaded track is rewound by seeking to 0; in both branches the cache service's
            // stored progress for the url is reset to 0. The list redraws only when something was
            // reset.
            case 18: // Stop MP3 and reset progress
                boolean moving = false;

                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        // the track is currently loaded so we can just stop and reset by seeking
                        audioService.startIndex = 0;
                        audioService.setFreshStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.urlOf(position), 0);
                        }
                        moving = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheProgress(playlist.urlOf(position), 0);
                        moving = true;
                    }
                    if (moving) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // A bound cache service deletes directly; otherwise a DELETE intent carries the url to
            // it.
            case 19: // Delete cached file
                if (playlist != null) {
                    current = playlist.itemAt(position);
                    if (current != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(current.url);
                        } else {
                            intent = new Intent("com.dalvito.ghalinewsongs.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvito.ghalinewsongs.extra.FROM_URI", current.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        } // switch()

        return true;
    } // onContextItemSelected()

    /**
     * Builds "title (album, artist, year)" from the non-empty fields, followed by the url when the
     * item is shareable; an item with no title shares only its url. Example: title "Intro", album
     * "Live", artist "Band" and no year gives "Intro (Live, Band)", plus " " and the url if
     * shareable. The text is then set into the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String command = "";

        if (item != null) {
            String title = item.title;

            // Not all tracks have a title, but if this one does we use it.
            // If it does not, we share the URL.

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0,
                        hasArtist = artist != null && artist.length() > 0,
                        hasYear = year != null && year.length() > 0;

                // Situations:
                //  1. no other fields, include title, but without parentheses
                //  2. All other fields, title (Album, Artist, Year)
                //  3. Album only, title (Album)
                //  4. Album and Artist, title (Album, Artist)
                //  5. Album and Year, title (Album, Year)
                //  6. Artist only, title (Artist)
                //  7. Artist and Year, title (Artist, Year)
                //  8. Year only, title (Year)
                //
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                command = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    command = item.url;
                }
            }
        }
        return getString(R.string.listening_to, command);
    }

    /**
     * Stores the pending request, then checks the storage permission. If it is missing, either a
     * rationale dialog whose OK button requests it or a direct request is used, and
     * onRequestPermissionsResult finishes the job. If it is granted, the ringtone type is applied
     * at once and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int requestType, int position) {

        pendingRequestCode = requestType;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                };
                                // Uses pendingRequestCode rather than requestType because the
                                // listener runs later; a cancel in between would already have
                                // reset it to -1.
                                ActivityCompat.requestPermissions(Audio275711.this, permissions, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String prompt = getString(R.string.file_save_permission_request);

                showChoiceDialog(prompt, listener, cancel);

            } else {
                String[] permissions = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                ActivityCompat.requestPermissions(this, permissions, requestType);
            }

        } else {
            switch (requestType) {
                case EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE:
                    setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM_SOUND:
                    setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Refuses, with a toast, when external storage is not mounted, the playlist or item is
     * missing, the item is a live stream, or a ringtone is requested on a device without a phone
     * radio. Otherwise SetRingtoneService does the work with the item, the playlist folder and the
     * type.
     */
    private void setRingtoneOfType(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = playlist.isValidIndex(position) ? playlist.itemAt(position) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // Live streams cannot be used as ringtones.

            if (item.source.isLive()) {
                CharSequence message = getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }

            // Ringtones are not set if the device does not have a phone.

            if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // Launch a service to set the ringtone of the chosen type.

            Intent i = new Intent(this, SetRingtoneService.class);
            i.putExtra("com.dalvito.ghalinewsongs.SetRingtoneService.AUDIO_ITEM", item);
            i.putExtra("com.dalvito.ghalinewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            i.putExtra("com.dalvito.ghalinewsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(i);

        } else {
            CharSequence message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Only the three single types have names; TYPE_ALL or any other value throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getRingtoneTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALL:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * The result code from the settings screen is ignored and canWriteSettings is checked afresh.
     * If access is now granted and a request is pending, the flow resumes with the
     * storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {

        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, result, data);
    }

    /**
     * An empty grantResults array, as returned when a request is interrupted, counts as a refusal.
     * The pending values are cleared after every outcome, including codes handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Asks the user first, then opens the system screen that grants write-settings access to this
     * package. startActivityForResult brings the answer back through onActivityResult with request
     * code 50.
     */
    private void requestWriteSettingsAccess(int requestType, int position) {

        pendingRequestCode = requestType;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvito.ghalinewsongs"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String prompt = getString(R.string.write_settings_permission_request);
        showChoiceDialog(prompt, listener, cancel);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel);
        builder.create().show();
    }

    /**
     * From API 23 on, writing system settings needs a separate grant checked by
     * Settings.System.canWrite; older versions need none.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Managed dialogs are created once per id and then reused until removeDialog. Removing the
     * progress dialog after each fetch makes the next fetch build a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                 LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a fetch is running: it stops the task,
                        // forgets the item and removes the dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the trackInfo fields into the view;
     * for the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView text;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled unless a fill was requested through showingTrackInfo and the
                // view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                text = trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A null or empty title is shown as the track_has_no_title string.
                    text.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }

                // Each optional section (artist, album, year, station, description) hides its
                // heading, divider and text together when its field is null or empty, so no empty
                // headings remain.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoView.findViewById(R.id.artist_text);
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

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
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

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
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

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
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

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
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

                        // Restore the saved scroll position once the layout is done.

                        final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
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
                break;

            case GETTING_TRACK_INFO_DIALOG:
                // Copied to a final local so the listeners below keep this item even after the
                // field is cleared.
                final AudioItem item = pendingItem;
                if (item == null) {
                    // With nothing to fetch, the progress dialog is removed in a posted Runnable,
                    // which runs after this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                } else {
                    // Live streams fetch station metadata remotely unless their url is the last
                    // one that failed; that url shows basic info without a new request.
                    if (item.source.isLive()) {
                        if (hasNewHtml(item.url)) {
                            pendingItem = item;
                            InfoTask.Listener listener = new InfoTask.Listener() {
                                @Override
                                public void onInfoReady(Object result) {
                                    // Any result that is not ShoutcastMetadata is treated as empty
                                    // metadata, so only the item's own title is shown.
                                    showTrackInfo(item, result instanceof ShoutcastMetadata
                                            ? (ShoutcastMetadata) result : ShoutcastMetadata.empty());
                                }

                                @Override
                                public void onInfoError(String error) {
                                    // remember the station page that failed so it is not fetched again
                                    lastBadHtml = item.url;
                                    showTrackInfo(item, ShoutcastMetadata.empty());
                                }
                            };
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        // Files and assets read their own tags. The title, album, artist and year
                        // come from the AudioItem the task returns, or from the playlist item if
                        // the result is something else; the description always comes from the
                        // playlist item.
                        pendingItem = item;
                        InfoTask.Listener listener = new InfoTask.Listener() {
                            @Override
                            public void onInfoReady(Object result) {
                                final AudioItem tags = result instanceof AudioItem ? (AudioItem) result : item;
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            trackInfoTitle = tags.title;
                                            trackInfoAlbum = tags.album;
                                            trackInfoArtist = tags.artist;
                                            trackInfoYear = tags.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onInfoError(String error) {
                                showTrackInfo(item, ShoutcastMetadata.empty());
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String url = item.url;
                                // Assets live under the playlist folder when one is set, for
                                // example folder "music" and url "a.mp3" give "music/a.mp3".
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ShoutcastMetadata.empty());
                                        }
                                    });
                                }
                            }

                        } else {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            pendingTask = fileTask;
                            fileTask.execute(new String[]{item.url});
                        }
                    }
                }
                break;

            default:
                break;
        } // switch
    }

    /**
     * Ends the fetch state, then on the handler's thread removes the progress dialog, fills the
     * info fields and shows the info dialog. The artist, album and year are blanked, so this path
     * shows only the title, the station text and the description.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {

        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String sc = "";
                    // Null, or the value of ShoutcastMetadata.empty() compared by reference, means
                    // there is no station metadata, and the title is the track's own.
                    if (info == null || info == ShoutcastMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {

                        // Example: track "Radio X" with a station title "Song" gives "Radio X",
                        // two line separators, then "Song"; an empty station title leaves just
                        // "Radio X".
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = (info.getTitle().length() > 0)
                                ? (item.title + nl + nl + info.getTitle())
                                : item.title;
                            // The station text lists online or offline (status 0 means offline),
                            // current and unique listeners, peak and maximum listeners, and
                            // bitrate, one per line.
                            sc += getString(info.status != 0 ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline);
                            sc += nl;
                            sc += getString(R.string.metadata_current_listeners, info.currentListeners,
                                    info.uniqueListeners);
                            sc += nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners);
                            sc += nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners);
                            sc += nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = sc;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /** Blanks every track info field before new info is filled in. */
    void clearTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
    }

    /** Shows the track info view from its top again. */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /** Ends the pending fetch, since its info is about to be shown. */
    void prepareTrackInfoDialog() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * False for a null url or the url that last failed, so such stations skip the remote fetch.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Asks the cache service for the path it uses for this entry and checks that the file exists
     * on disk; false when the service is unbound or the path is empty.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    private boolean hasPhoneRadio() {

        // Without a TelephonyManager the device is assumed to have a phone, so the ringtone option
        // stays available.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        }
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Selects the row even when nothing can play, then starts playback through the service. The
     * item comes from the adapter, and without an item or a service it stops after the selection.
     * audioService can still be set while serviceBound is false, since onStop clears only the
     * flag, so in that case it binds again with the same intent; otherwise it refreshes the
     * controls.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem current = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            current = (AudioItem) adapter.getItem(position);
        }
        if (current == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setFreshStart(false);

        Intent playIntent = new Intent(audioService.playAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.dalvito.ghalinewsongs.extra.TRACK_INDEX", position);
        startService(playIntent);
        // Cleared so setTitleText looks the view up again instead of writing to a cached
        // reference.
        titleView = null;
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    // Hands the playlist to the service, keeping the service's current track selected.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Without a service or a new playlist there is nothing to hand over.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service is on another list than the activity's, the new list is handed over
            // only if it matches the service's; a mismatch returns, leaving the service on its own
            // list.
            if (!servicePlaylist.sameAs(playlist)) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                int index = servicePlaylist.currentIndex();
                // The service's index is kept only when it still points at the item the service is
                // playing. Otherwise the item is searched in the new list, by item first and then
                // by url; for example a stale index 5 with the item found at 7 selects 7, and no
                // match leaves -1.
                if (index == -1 || !AudioItem.sameTrack(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        index = newPlaylist.indexOfItem(current);
                        if (index == -1) {
                            index = newPlaylist.indexOfUrl(current.url);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list inherits the player state, so rows show playing or paused correctly.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Cancels any info fetch and drops the service reference, so callbacks arriving after this see
     * no service.
     */
    @Override
    protected void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that a configuration change is keeping this instance; onPause clears the flag
        // again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Saves the info dialog fields and the fetch item. The scroll offset is read from the live
     * view only while the dialog is showing, otherwise it is left out and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(TRACK_INFO_SHOWING, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_TITLE, trackInfoTitle);
        outState.putString(TRACK_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_ARTIST, trackInfoArtist);
        outState.putString(TRACK_YEAR, trackInfoYear);
        outState.putString(STATION_INFO, trackInfoShoutcast);
        outState.putString(TRACK_INFO, trackInfoDescription);

        outState.putBoolean(PROGRESS_WHEN_READY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH, needRefresh);
        outState.putBoolean(IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);

    }
    /**
     * Creates the adapter on first use, with this activity as click and context listener, or else
     * swaps its playlist, then scrolls to the saved row. After that comes the autoplay request,
     * which needs both a playlist and a service.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio275711);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LAYOUT_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        // Autoplay starts only if the service is still loading or is paused on a different
        // playlist; a service already playing is never interrupted. Example: launched with track 2
        // while the service plays another list, nothing starts, and the request is still reset to
        // -1.
        if (autoPlayTrack >= 0) {
            boolean diff = !playlist.matches(audioService.getPlaylist());
            if (audioService.isLoading() || (audioService.isPaused() && diff)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean diff = !playlist.matches(audioService.getPlaylist());
            if (audioService.isLoading() || (audioService.isPaused() && diff)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Registers an empty playlist under the same key with the manager, then asks the manager to
     * rebuild the list from the resource arrays and save it to the same file. The spinner runs
     * until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {

        Intent act = new Intent("com.dalvito.ghalinewsongs.Audio275711.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio275711_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio275711/playlist_739993_679314_275711";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio275711_PlaylistManager.setCurrentPlaylist(builder.build());
        act.putExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275711_track_files);
        act.putExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275711_track_titles);
        act.putExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio275711_track_descriptions);
        act.putExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275711_track_types);
        act.putExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.FILENAME", "Audio275711_playlist.json");
        act.putExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(act);
        startRefreshSpinner();
    }

    /**
     * Asks the manager to read the saved playlist if it is no older than max milliseconds. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
     * expand.
     */
    private void loadPlaylist(long max) {

        Intent act = new Intent("com.dalvito.ghalinewsongs.Audio275711.PlaylistManager.action.LOAD", null,
                this, Audio275711_PlaylistManager.class);
        act.putExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.FILENAME", "Audio275711_playlist.json");
        act.putExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", max);
        startService(act);
    }

    /**
     * The manager saves whatever playlist is registered as current, so this one is registered
     * first.
     */
    private void savePlaylist() {

        Intent act = new Intent("com.dalvito.ghalinewsongs.Audio275711.PlaylistManager.action.SAVE", null,
                this, Audio275711_PlaylistManager.class);
        act.putExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.FILENAME", "Audio275711_playlist.json");
        Audio275711_PlaylistManager.setCurrentPlaylist(playlist);
        startService(act);
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the active color, and ONE_TRACK shows
     * the single-track icon in the default color. For ALL_TRACKS the later setColorFilter call
     * replaces the earlier one, so the icon ends in defaultIconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(d);
                    repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeat.setImageDrawable(d);
                    repeat.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(d);
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(color);
                    repeat.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(d);
                    repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, and persists it under
     * "REPEAT_MODE" so getRepeatMode returns it later. The toast is shown only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, while getPreferences, private
     * to this activity, holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvito.ghalinewsongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name goes through valueOf, so an unknown stored name throws
     * IllegalArgumentException. With preferences present, the default "OFF" always yields a mode,
     * so the fallback chain is reached only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getDefaultRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Works like getRepeatMode with key "PLAYLIST_MODE" and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getDefaultShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the player state
     * and current index of the playlist.
     */
    private void savePlaybackState() {

        if (layoutManager == null) {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LAYOUT_POSITION, position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.currentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Binds the audio service with a START intent and the cache service, each only once until
     * onStop resets the flags. It then registers receivers for player, ringtone and
     * playlist-manager broadcasts and refreshes the controls, whose state may have changed while
     * stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.dalvito.ghalinewsongs.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.dalvito.ghalinewsongs.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter;
            audioFilter = new IntentFilter("com.dalvito.ghalinewsongs.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dalvito.ghalinewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dalvito.ghalinewsongs.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dalvito.ghalinewsongs.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dalvito.ghalinewsongs.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvito.ghalinewsongs.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvito.ghalinewsongs.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dalvito.ghalinewsongs.Audio275711.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvito.ghalinewsongs.Audio275711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvito.ghalinewsongs.Audio275711.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvito.ghalinewsongs.Audio275711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvito.ghalinewsongs.Audio275711.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlayerUi();

    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then reverses each step
     * of onStart. Dropping titleView and seekBar stops the progress polling, which runs only while
     * seekBar is set.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio275711_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Stores list position and playback state on every pause, so refreshAdapter can restore them
     * later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    /**
     * Re-expands when the last known status is EXPANDED and reloads, accepting a file up to a day
     * old, when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // if we are using the built-in playlist we don't want to re-expand it

        if (!playlistExpandable) {
            return;
        }
        AdLoader.reload();
        PlaylistStatus status = Audio275711_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
        }
        if (status == PlaylistStatus.SAVED) {
            loadPlaylist(MIN_LIST_REFRESH_MSECS);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    private boolean retainedInstance;

    /**
     * The refresh item is kept only for expandable playlists, and a spinner request made before
     * the menu existed is honoured now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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
     	if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Without the menu item the request is remembered in refreshSpinning, and onCreateOptionsMenu
     * starts the spinner later. Example: onCreate during an expand sets the flag, and the menu
     * then expands the action view.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
               Playlist.ShuffleMode mode = getShuffleMode();
               if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    item = sub.findItem(R.id.shuffle_mode_off);
               else
                    item = sub.findItem(R.id.shuffle_mode_on);
               if (item != null) {
                   item.setChecked(true);
               }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. The shuffle entries leave done false, so the superclass also sees
     * them, and the repeat entries do likewise when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done;
        String name;
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.stopAction(), null,
                            this, audioService.getClass());
                    startService(playIntent);
                }
                done = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                done = false;
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                done = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                } else {
                    done = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                } else {
                    done = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                } else {
                    done = false;
                }
                break;

            case R.id.share:
                String title = "";
                // A track loaded in the service is preferred; its title is used unless it is the
                // no_track placeholder, and its url is appended when shareable. Otherwise the
                // playlist's selected item is used.
                if (audioService != null && audioService.hasTrack()) {
                    name = audioService.getTitle();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, name);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isShareable()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += track.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    AudioItem current = playlist.currentItem();
                    title = buildShareText(current);
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getName(this, themeIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain"); // MIME type
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                done = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;

            default:
                done = false;
                break;
        }

        if (done) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing this
     * playlist, so another list's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;

        if (isPlaying && isPlayingThisPlaylist()) {
            playing = true;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if ((playButton != null)) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if ((pauseButton != null)) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null messages are skipped; the single toast is created on first use.
     */
    private void showToast(String message) {

        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
    /**
     * Also stores the text in statusText, which is saved in state and compared against no_track by
     * the receivers.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Stops the blinking and leaves the current time visible.
    private void stopTimeBlink() {
        // Does nothing until the time view has been looked up.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible, giving the blink used
     * while paused.
     */
    private BlinkHandler timeBlinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, rescheduling itself via the seek bar. It
     * stops when playback stops or seekBar is nulled in onStop. A position of -1 passes straight
     * to setProgress and shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String text;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Without a service playing this playlist, the controls show an idle state: seek bar disabled
     * at 0, times "0:00", title no_track. Otherwise the seek bar's maximum is the duration and the
     * position, times and title are filled from the service, then polling starts if playing. The
     * title is only replaced when unknown or still no_track.
     */
    private void refreshPlayerUi() {

        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTitleText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getTitle();
                        setTitleText(title);
                    }
                    int position = audioService.getPosition();
                    String text;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags seek, and only when this playlist is the one playing;
                        // the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormatter.format(progress);
                            setCurrentTimeText(text);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Takes the service from the binder, shows its state, and starts the blink if it is paused on
     * this playlist. Then the playlist is shared and any autoplay request is carried out.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // If the service has no playlist, it gets the activity's playlist.
            // If it already has a matching one, the activity takes the
            // service's playlist instead.

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setFreshStart(false);
                } else if (playlist.matches(audioPlaylist)) {
                    // Taking the service's instance means selection and player state changes made
                    // by the service show in this list without copying.
                    playlist = audioPlaylist; // replace in activity
                    audioService.startIndex = 0;
                    audioService.setFreshStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Both requests are cleared here, so refreshAdapter does not repeat the play.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {

                    // autoPlayTrack takes priority over autoPlayPending
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Refresh the shuffle and repeat indicators.

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once bound, the cache selects and loads its index files, then a CacheSyncTask reconciles
     * entries for this playlist in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadIfNotCached("Audio275711_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio275711.this;
            cacheSyncTask.execute(Audio275711.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheState = null;
        }
    };
    private boolean cacheBound;
    private boolean cacheBindRequested;


    /**
     * Shuffles the activity's playlist and the service's playlist. The service's is skipped when
     * isSame reports it is the same list, so it is not shuffled twice. The mode is persisted under
     * "PLAYLIST_MODE" and a toast shown for non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !pl.isSame(playlist)) {
                    pl.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts of
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.dalvito.ghalinewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvito.ghalinewsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ignores everything while the service plays another playlist. State changes update the
     * buttons, blink, seek bar and title, and then redraw the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingThisPlaylist() == false) {
                return;
            }

            if ("com.dalvito.ghalinewsongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.STATE");
                intent.getIntExtra("com.dalvito.ghalinewsongs.extra.PLAYER_TYPE", 0);
                AudioService.State playerState = AudioService.State.valueOf(state);
                String text;

                switch (playerState) {
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                        	seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop the title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            text = audioService.getTitle();
                            setTitleText(text);
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalvito.ghalinewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvito.ghalinewsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }
            } else if ("com.dalvito.ghalinewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track; a non-empty one is blanked while the
                // service is stopped and the title is not already no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ("com.dalvito.ghalinewsongs.broadcast.TRACK_CHANGED".equals(action)) {
                // Not used
            } else if ("com.dalvito.ghalinewsongs.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED adopt the manager's current playlist with the
     * stored modes, NOT_LOADED triggers an expand, and an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.dalvito.ghalinewsongs.Audio275711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // one matching the old list, and then the new list is handed to the service as
                // well. It is false without a service, so the audioService calls under it are not
                // reached.
                final boolean same = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                 Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio275711_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved again; the expanded branch skips this because
                    // the expand request already asked the manager to save.
                    savePlaylist();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.dalvito.ghalinewsongs.Audio275711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dalvito.ghalinewsongs.Audio275711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean same = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio275711_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.dalvito.ghalinewsongs.Audio275711.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvito.ghalinewsongs.Audio275711.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Off the main thread, it compares each playlist entry's cache record with the file on disk
     * and, when the service is bound, with the player state. It returns whether any record
     * changed, so onPostExecute redraws the list. It reads the activity through its field, not
     * through the execute arguments.
     */
    final class CacheSyncTask extends AsyncTask<Audio275711, Void, Boolean> {

        Audio275711 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Audio275711... v) {

            boolean changed = false;

	    if (activity.playlist == null) {
	    } else if (activity.audioCacheService == null) {
	    } else {
    		boolean cacheEnabled = CachePrefs.isCacheEnabled();
    		boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
            	int size, i;
            	String url;
            	AudioItem item;
            	// Without a service only the file checks run. A pinned entry whose file is gone,
            	// or whose cache is disabled, gets its flag cleared. An unpinned DOWNLOADED entry
            	// gets the flag set if the file exists and otherwise drops to NONE; both cases
            	// count as a change.
            	if (activity.audioService == null) {

            		// even without the audio service we can still get rid of stale entries

            		size = activity.playlist.size();
                	for (i = 0; i < size && !isCancelled(); i++) {
                		item = activity.playlist.itemAt(i);
                		if (item != null) {
                			url = item.url;
                			if (activity.audioCacheService.hasItem(url)) {
                            	CacheItem entry = activity.audioCacheService.getCacheItem(url);
                            	if (entry.pinned) {
                    				boolean have = cacheEnabled && activity.isCachedFile(entry.filePath);
                            		if (!have) {
                                		activity.audioCacheService.setItemFlag(url, false);
                                		changed = true;
                            		}
                            	} else if (entry.status == CacheItem.CacheStatus.DOWNLOADED) {
                    				boolean have = cacheEnabled && activity.isCachedFile(entry.filePath);
                            		if (have) {
                                		activity.audioCacheService.setItemFlag(url, true);
                            		} else {
                                		activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                            		}
                            		changed = true;
                            	}
                			}
                		}
                	}
            	} else {
            		// The service's current item counts only when it plays this playlist;
            		// otherwise AudioItem.empty() stands in, so that no entry matches.
            		boolean matchCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
            		AudioItem currentItem = matchCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
            		boolean isCurrent, preload, have;
            		CacheItem.CacheStatus status;

            		// before we check playing or paused, we correct the cache
            		// status so used cache files are valid and unused ones
            		// are not marked as used.

            		size = activity.playlist.size();
                	for (i = 0; i < size && !isCancelled(); i++) {
                		item = activity.playlist.itemAt(i);
                		if (item != null) {
                			url = item.url;
                			isCurrent = item.sameAs(currentItem);
                			if (activity.audioCacheService.hasItem(url)) {
                            	CacheItem entry = activity.audioCacheService.getCacheItem(url);
                            	if (entry.pinned) {
                    				have = cacheEnabled && activity.isCachedFile(entry.filePath);
                            		if (!have) {
                                		activity.audioCacheService.setItemFlag(url, false);
                                		changed = true;
                            		}
                            	} else if (entry.status == CacheItem.CacheStatus.DOWNLOADED) {
                    				have = cacheEnabled && activity.isCachedFile(entry.filePath);
                            		if (have) {
                                		activity.audioCacheService.setItemFlag(url, true);
                            		} else {
                                		activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                            		}
                            		changed = true;
                            	}
                            	status = entry.status;
                    			// With auto-download on, QUEUED entries are queued again if
                    			// downloadable and not live. PLAYING or STREAMING entries that are
                    			// not the current track become STOPPED.
                    			preload = autoDownload && status == CacheItem.CacheStatus.QUEUED;
                    			if (preload) {
                        			if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.queueDownload(item.url);
                        			}
                            	} else  if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                            		if (!matchCurrent || !isCurrent) {
                                		activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                		changed = true;
                            		}
                            	}
                			}
                    		// Runs even when the track has no cache record: the current track is
                    		// marked STREAMING or PLAYING while playing and PAUSED while paused.
                    		if (matchCurrent && isCurrent) {
                    			if (activity.audioService.isPlaying()) {
                    				if (activity.audioService.isStreaming()) {
                                		activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
                                		changed = true;
                    				} else {
                                		activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
                                		changed = true;
                    				}
                    			} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
                                	changed = true;
                    			}
                    		}
                		}
                	}
            	}
            }
	    return changed;
    	}

        /**
         * Redraws only when the task was not cancelled and reported a change, since onStop cancels
         * it as the activity goes to the background.
         */
        @Override
        protected void onPostExecute(Boolean changed) {

        	if (!isCancelled()) {
            	if (changed) {
        		if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                    	adapter.notifyDataSetChanged();
                    }
        		}
            	}
        	}
        }
    }
}
