/*
 * An IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread,
 * while CANCEL is caught earlier in onStartCommand on the main thread. Status goes both to a
 * volatile field and to private SharedPreferences under STATUS, so the static helpers can read it
 * without a service instance. A static current playlist is shared by the static accessors and the
 * handlers: LOAD and EXPAND replace it on success, and SAVE writes it out. Each request ends with
 * a local broadcast: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, or
 * ERROR carrying the status name.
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

/**
 * Loads, expands and saves playlists on a background service and
 * broadcasts the outcome locally.
 */
public class Audio258755_PlaylistManager extends IntentService {

    /**
     * Volatile because it is written on the worker thread and read in onStartCommand and onDestroy
     * on the main thread. A CANCEL marks its state CANCELLED, so a load in progress can see it.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    /**
     * Builder for the latest EXPAND request. It stays assigned after that request ends, and the
     * LOAD branch also checks it for cancellation.
     */
    private volatile Playlist.Builder expandTask;
    /**
     * Last status set. Error and not-loaded broadcasts report this field's name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent, and read by the LOAD and EXPAND handlers.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate. Every broadcast below goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A process-wide playlist that the static accessors and the instance handlers share.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService needs a no-argument constructor here. The name labels its worker thread.
     */
    public Audio258755_PlaylistManager() {
        super("Audio258755_PlaylistManager");
    }

    /**
     * Returns null when cancelled, failed, stale, missing or unreadable. Status is left
     * unchanged for cancelled loaders; a failed one gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String file,
                                  final long maxAgeMillisecs)
    {
        long now;
        Playlist builtPlaylist = null;
        // Each call makes a new loader and replaces any earlier one, so a CANCEL from
        // onStartCommand reaches the load that is running now.
        loadTask = new Playlist.PlaylistLoader();

        if (loadTask != null) {
            try {
                now = System.currentTimeMillis();
                // load either fills the loader or throws. FileNotFoundException maps to NOT_FOUND
                // and other IOExceptions to ERROR_LOADING, and both paths return null.
                loadTask.load(this, file);
                if (loadTask.isCancelled() || loadTask.hasFailed()) {
                    if (loadTask.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return builtPlaylist;
                }
                // now is taken before load, so time spent loading does not age the file. Example:
                // a one-day limit with a timestamp 25 hours old gives STALE.
                final long age = now - loadTask.lastModified;
                // A max age of zero or less turns the check off, which is how the 0 from
                // createLoadIntent loads any file. A negative age means a timestamp in the future,
                // and it is also treated as STALE.
                if (maxAgeMillisecs > 0
                        && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    // A playlist is built only from a fresh, complete load. AudioService hears of
                    // it before the caller makes it current and broadcasts it.
                    builtPlaylist = loadTask.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(builtPlaylist);
                    return builtPlaylist;
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Reached only through a catch, so this returns null.
        return builtPlaylist;
    }

    /**
     * Builds an explicit LOAD intent for this service. Its max age of 0 disables the staleness
     * check, whereas an intent without that extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("com.dalvito.ghalinewsongs.Audio258755.PlaylistManager.action.LOAD", null, context, Audio258755_PlaylistManager.class);
        i.putExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return i;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when nothing was stored yet. Enum.valueOf
     * throws IllegalArgumentException if the stored string names no PlaylistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.dalvito.ghalinewsongs.Audio258755.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of every action and broadcast name used here, but not the extra keys.
     */
    public static String getActionPrefix() {
        return "com.dalvito.ghalinewsongs.Audio258755.PlaylistManager.";
    }

    /**
     * Lets other components install the playlist that the EXPAND and SAVE requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio258755_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException each ends in ERROR_SAVING and
     * an ERROR broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist toSave, String filename) {

        if (toSave != null && filename != null && !"".equals(filename)) {
            Intent broadcastIntent;
            setStatus(PlaylistStatus.SAVING);
            // Replaces loadTask, so a CANCEL during the save changes this loader's state.
            // onDestroy leaves the loader alone while the status is SAVING.
            loadTask = new Playlist.PlaylistLoader(toSave);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dalvito.ghalinewsongs.Audio258755.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the error path below, which also handles invalid arguments.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the service's context is usable once onCreate runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Updates the field first, then persists the name with commit, which writes synchronously, so
     * a getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp;

        sp = getSharedPreferences("com.dalvito.ghalinewsongs.Audio258755.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, so callers set the failure status first. Filename
     * and playlist id are added only when non-null, so receivers must handle either one being
     * absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvito.ghalinewsongs.Audio258755.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio258755_PlaylistManager.currentPlaylist;
    }

    /**
     * True only while an EXPAND request is running, between its start status and its outcome.
     */
    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        // EXPANDING counts as loading here.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        // EXPANDING counts as saving as well. An expand can end in a save when
        // SAVE_AFTER_EXPANDING is set.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while a LOAD or
     * EXPAND is still running on the worker. It flags the shared tasks and asks the service to
     * stop, and onDestroy then cancels anything still running or pending.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.dalvito.ghalinewsongs.Audio258755.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Dispatches on the action. Each branch sets a start status, then a final status and a
     * broadcast. A null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        Intent broadcastIntent;
        final Resources r;
        String filename;
        long maxAgeMillisecs;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        String[] files;
        String[] descriptions;
        String[] titles;
        String[] trackTypes;
        String playlistId;

        if (intent != null) {
            action = intent.getAction();

            if ("com.dalvito.ghalinewsongs.Audio258755.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.FILENAME");
                // A missing extra defaults to one day. createLoadIntent always passes 0, which
                // turns the age check off.
                maxAgeMillisecs = intent.getLongExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        AlarmManager.INTERVAL_DAY);

                // A null or empty name is rejected before any loading. The ERROR broadcast carries
                // ERROR_LOADING, and it has no filename when the name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loadPlaylist returns, so a CANCEL that arrived during the load
                // overrides any result, even a loaded playlist.
                if (cancelled
                        || (loadTask != null && loadTask.isCancelled())
                        || (expandTask != null && expandTask.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Makes the playlist current and broadcasts PLAYLIST_LOADED.
                    onPlaylistLoaded(playlist, filename);
                } else {
                    // Reports the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalvito.ghalinewsongs.Audio258755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("com.dalvito.ghalinewsongs.Audio258755.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so the rest of this branch works on one playlist even if
                // setCurrentPlaylist is called in the meantime.
                Playlist currentPlaylist = Audio258755_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    filesResId = intent.getIntExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so saving then depends only on the flag.
                    // savePlaylist turns a null name into ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    final Playlist playlist;
                    // A CANCEL received before the builder is created stops the expand early with
                    // CANCELLED_EXPANDING and the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        r = getResources();
                        if (r != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while tracks are being added.
                            expandTask = new Playlist.Builder(currentPlaylist.id, currentPlaylist.name);
                            if (expandTask != null) {
                                // Get resource values.
                                files = r.getStringArray(filesResId);
                                titles = r.getStringArray(titlesResId);
                                descriptions = r.getStringArray(descriptionsResId);
                                trackTypes = r.getStringArray(trackTypesResId);
                                // The builder takes the current playlist's details before
                                // addTracks is applied with the resource arrays.
                                expandTask.title = currentPlaylist.title;
                                expandTask.author = currentPlaylist.author;
                                expandTask.description = currentPlaylist.description;
                                expandTask.category = currentPlaylist.category;
                                // The four resource arrays go together to addTracks, and build
                                // then produces the new playlist.
                                playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // A cancel during building takes priority over a built playlist, which is then
                    // dropped.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, which becomes current only below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dalvito.ghalinewsongs.Audio258755.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist get the expanded one.
                            Audio258755_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expand broadcast and overwrites EXPANDED with
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when the resources or the builder produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and neither a filename
                    // nor an id can be reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dalvito.ghalinewsongs.Audio258755.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current. If it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audio258755_PlaylistManager.currentPlaylist, filename);
            } else if ("com.dalvito.ghalinewsongs.Audio258755.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Cancels a loader that is still running or pending unless a save is in progress, so a save
     * can finish. A running or pending expand is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
                && loadTask != null
                && (loadTask.isRunning() || loadTask.isPending()))
        {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sets the static current playlist before broadcasting PLAYLIST_LOADED with the filename and
     * id, so receivers can read it at once.
     */
    private void onPlaylistLoaded(Playlist playlist, String filename) {
        Intent broadcastIntent;
        if (playlist != null) {
            broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dalvito.ghalinewsongs.Audio258755.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio258755_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.dalvito.ghalinewsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
