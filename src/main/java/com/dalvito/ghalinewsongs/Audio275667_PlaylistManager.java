/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome as a local broadcast. Each step writes a PlaylistStatus both to a field and to shared
 * preferences, so other components can poll it through the static readStatus-based checks. The
 * static currentPlaylist is the state the actions share: LOAD sets it, EXPAND reads it as the base
 * and replaces it with the expanded copy, and SAVE writes it out. EXPAND and SAVE therefore depend
 * on an earlier successful LOAD or a setCurrentPlaylist call. CANCEL is caught in onStartCommand
 * on the main thread, where it flags the volatile fields that the running worker checks.
 */
package com.dalvito.ghalinewsongs;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275667_PlaylistManager extends IntentService {

    private final static String ACTION_PREFIX = "com.dalvito.ghalinewsongs.Audio275667.PlaylistManager.";
    private final static String PREF_STORE_NAME = "com.dalvito.ghalinewsongs.Audio275667.PlaylistManager";
    private final static String PREF_KEY_STATUS = "STATUS";
    private final static String EXTRA_PREFIX = "com.dalvito.ghalinewsongs.PlaylistManager.extra.";
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Every broadcast goes through LocalBroadcastManager, so only receivers in this app's process
     * get them.
     */
    public final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it outlives individual service instances and is shared with any caller of
     * getCurrentPlaylist or setCurrentPlaylist in the process.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.Builder expander;
    private volatile boolean cancelled;
    /**
     * The in-memory copy of the status, which setStatus mirrors to preferences. broadcastError and
     * the not-loaded broadcast read this field, so they must run after setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Default constructor
     */
    public Audio275667_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio275667_PlaylistManager");
    }

    /**
     * Creates an Intent for loading a playlist file
     *
     * @param context Context of calling activity
     * @param filename Playlist filename
     * @return An Intent for communicating with the service
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 switches the staleness check in loadPlaylist off. An intent that leaves
        // the extra out falls back to a one-day limit in onHandleIntent instead.
        Intent intent =
                new Intent(Audio275667_PlaylistManager.ACTION_LOAD, null, context,
                        Audio275667_PlaylistManager.class);
        intent.putExtra(Audio275667_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio275667_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. Cancellation
     * sets no status, so the caller's LOADING stays; failure gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;
        // A new loader is made for each call and kept in the field, so a CANCEL or onDestroy
        // arriving mid-load can mark this loader cancelled.
        this.playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return playlist;
        }
        try {
            // Taken before load, so time spent loading does not count toward the age.
            final long currentTimeMilliseconds = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Example: the clock reads 100,000,000 and the file was modified at 40,000,000, giving
            // an age of 60,000,000 ms. That is under the one-day default of 86,400,000 ms, so the
            // file counts as fresh.
            final long ageMilliseconds = currentTimeMilliseconds - playlistFile
                    .lastModified;
            // A negative age means the modification time is in the future, and that is also
            // treated as stale. The check is skipped entirely when maxAgeMilliseconds is 0 or
            // less.
            if ((maxAgeMilliseconds > 0) &&
                    ((ageMilliseconds < 0) || (ageMilliseconds > maxAgeMilliseconds))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        // Only the catch blocks reach this line, so errorStatus is already NOT_FOUND or
        // ERROR_LOADING here.
        setStatus(errorStatus);
        return playlist;
    }

    /**
     * Reads the persisted value, so it reflects the service's latest setStatus from any component.
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defValue = PlaylistStatus.UNKNOWN;
        {
            final SharedPreferences pref =
                    context.getSharedPreferences(Audio275667_PlaylistManager.PREF_STORE_NAME,
                            Context.MODE_PRIVATE);
            if ((pref != null) && pref.contains(Audio275667_PlaylistManager.PREF_KEY_STATUS)) {
                return PlaylistStatus.valueOf(pref
                        .getString(Audio275667_PlaylistManager.PREF_KEY_STATUS, defValue.name()));
            } else {
                return defValue;
            }
        }
    }

    public static String getActionPrefix() {
        return Audio275667_PlaylistManager.ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio275667_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING plus an error
     * broadcast. An IOException during save ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the field, so the save loader becomes the one that CANCEL or onDestroy
            // can reach.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio275667_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio275667_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first and commit writes synchronously, so once this returns, readStatus in
     * any component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences pref = getSharedPreferences(Audio275667_PlaylistManager.PREF_STORE_NAME,
                Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString(Audio275667_PlaylistManager.PREF_KEY_STATUS, status.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * The error broadcast carries the current status name, which tells receivers which phase
     * failed. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio275667_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio275667_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio275667_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio275667_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three checks read the persisted status rather than the field, so they work without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio275667_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio275667_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio275667_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs before any onHandleIntent, so every broadcast path has a
        // manager.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while the status is SAVING, so a save still in
        // progress is left running when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case Audio275667_PlaylistManager.ACTION_LOAD: {
                // LOADING is persisted before any validation, so isLoadingOrExpanding reports true
                // for the whole attempt.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(Audio275667_PlaylistManager.EXTRA_FILENAME);
                // A missing extra gives a one-day limit, while createLoadIntent passes 0, which
                // disables the age check.
                final long maxAgeMilliseconds =
                        intent.getLongExtra(Audio275667_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                                AlarmManager.INTERVAL_DAY);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist =
                        loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation is checked after loading, because a CANCEL may have flagged the
                // service or the loader while load was blocking. It takes priority even over a
                // successfully loaded playlist.
                if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio275667_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is updated before the broadcast is sent, so a
                        // receiver that calls getCurrentPlaylist sees the new one.
                        Audio275667_PlaylistManager
                                .setCurrentPlaylist(loadedPlaylist);
                        broadcastIntent.putExtra(Audio275667_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Audio275667_PlaylistManager.EXTRA_PLAYLIST_ID,
                                loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio275667_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // status holds why loading failed, such as STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(Audio275667_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Audio275667_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            // Without a current playlist the action ends with ERROR_EXPANDING and an error
            // broadcast that carries neither filename nor id.
            case Audio275667_PlaylistManager.ACTION_EXPAND: {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist basePlaylist = Audio275667_PlaylistManager.getCurrentPlaylist();
                if (basePlaylist != null) {
                    final String basePlaylistId = basePlaylist.id;
                    final Resources res;
                    // All four resource ids must be supplied. A missing one reads as 0, which
                    // names no resource, so getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent
                            .getIntExtra(Audio275667_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent
                            .getIntExtra(Audio275667_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(Audio275667_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    final int trackTypesResId =
                            intent.getIntExtra(Audio275667_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                                    0);
                    final String filename;
                    final boolean writePlaylist;
                    filename = intent
                            .getStringExtra(Audio275667_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename does not, because
                    // "".equals(null) is false, so with the save flag set it reaches savePlaylist
                    // and ends in ERROR_SAVING.
                    writePlaylist =   (!"".equals(filename)) && intent
                            .getBooleanExtra(Audio275667_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    // A CANCEL that arrived while the intent was queued or starting stops
                    // expansion here, before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        res = getResources();
                        if (res != null) {
                            final String[] files;
                            final String[] titles;
                            final String[] descriptions;
                            final String[] trackTypes;
                            // The builder is stored in the field so that a CANCEL can call
                            // expander.cancel() while tracks are being added. It copies the base
                            // playlist's id, name and metadata.
                            expander = new Playlist.Builder(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                expander.title = basePlaylist.title;
                                expander.author = basePlaylist.author;
                                expander.description = basePlaylist.description;
                                expander.category = basePlaylist.category;
                                expandedPlaylist =
                                        expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // This catches a cancellation that happened during addTracks or build, after
                    // the earlier check.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        return;
                    }
                    // Success order: status EXPANDED, then AudioService is notified, then the
                    // current playlist is replaced and broadcast. An optional save then follows
                    // and moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio275667_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio275667_PlaylistManager
                                    .setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(Audio275667_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (writePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }
            // Saves whatever the current playlist is at this moment. With none set, savePlaylist
            // reports ERROR_SAVING.
            case Audio275667_PlaylistManager.ACTION_SAVE: {
                final String filename;
                setStatus(PlaylistStatus.SAVING);
                filename = intent
                            .getStringExtra(Audio275667_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(Audio275667_PlaylistManager.getCurrentPlaylist(), filename);
                return;
            }
            // A CANCEL intent also lands here, because onStartCommand still hands it to the queue.
            // Its work was already done on the main thread.
            case Audio275667_PlaylistManager.ACTION_CANCEL:
            default:
                // Not handled, do nothing.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while a long LOAD or EXPAND is still running on the worker.
        if ((intent != null) && Audio275667_PlaylistManager.ACTION_CANCEL
                .equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The service is stopped, so onDestroy runs its own cancellation checks once the
            // current work ends.
            stopSelf();
        }
        // Every intent, including CANCEL, is passed on so that IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
