/*
 * Keeps a map of downloaded audio items for the selected cache file, and drives the worker
 * services that download items, load and save cache files, and update files that are not selected.
 * Work is started with service intents. Results come back as local broadcasts to four inner
 * receivers, which update the shared state and rebroadcast the outcomes to clients. The shared
 * state is cacheMap and currentFilename, the static cacheMaps registry that hands maps to other
 * components by filename, the loadingFilename, savingFilename and pendingFilename guards, and the
 * pendingDownloads count with queuedUrls, which together keep the service in the foreground. A
 * status change or a load sets lastChangeTime and a finished save sets lastSaveTime; comparing the
 * two decides whether saveIfChanged writes anything. onCreate must register the receivers before
 * any command's results can be handled.
 */
package com.dalvito.ghalinewsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Registry of maps keyed by cache filename, shared by every instance of this class. startSaver
     * registers a map here before starting the saver, whose intent carries only the filename, and
     * the loader receiver reads loaded maps back by name. The field stays null until the first
     * putCacheMap, so every reader checks for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;

    /**
     * Downloads started by download() whose result has not come back yet. Results for a queued
     * URL, or for the current file, decrement it. When it reaches zero or below it is clamped to
     * 0, the map is saved if it changed, and the foreground notification is removed.
     */
    private int pendingDownloads;
    /**
     * URLs with a download in flight, used by isQueued. The set is created on the first addQueued
     * and set back to null whenever a removal empties it, so every access checks for null first.
     */
    private Set<String> queuedUrls;

    /**
     * Both are System.currentTimeMillis values. For example, a change at 1000 and a save at 900
     * make hasChanged true; a later save at 1200 makes it false again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles the loader's results. A request with MERGE_AND_DELETE (from loadIfNotCached) folds
     * another cache file into the current list and then removes that file. A plain request (from
     * startLoader) makes the loaded map current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // For a merge, the loaded map registered under filename absorbs the current map and
            // becomes cacheMap, and it is registered under currentFilename. The source file is
            // then deleted in the background, marked not-found in preferences, and dropped from
            // the registry. LOADED is rebroadcast only if all of this happened.
            if ("com.dalvito.ghalinewsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dalvito.ghalinewsongs.extra.MERGE_AND_DELETE", false);
                    boolean deleted = false;
                    if (mergeAndDelete) {
                        // load and merge, and delete the file
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCacheMap(filename);
                            if (cache != null) {
                                cache.deleteListener = mapListener;
                                cache.statusListener = cacheListener;
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.merge(cacheMap);
                                }
                                cacheMap = cache;
                                // If no file is selected, currentFilename is empty and putCacheMap
                                // ignores the call, so the merged map is held only in cacheMap.
                                putCacheMap(currentFilename, cacheMap);
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean ok) {
                                            // no further action required
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // Marking the file not-found makes loadIfNotCached skip this name
                                // from now on, so the deleted file is not requested again.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // only load
                        if (filename.equals(currentFilename)) {
                            switchToFile(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.dalvito.ghalinewsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.dalvito.ghalinewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // filename may be null here; markNotFound ignores a null or empty name.
                String filename = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.FILENAME");
                if (intent.getBooleanExtra("com.dalvito.ghalinewsongs.extra.MERGE_AND_DELETE", false)) {
                    // this was a delete operation, so whilst we don't have the file,
                    // record this so that we don't keep trying to delete it
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    // notify caller that this file wasn't found to be loaded
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.dalvito.ghalinewsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalvito.ghalinewsongs.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each outcome for the file being saved clears savingFilename and then starts the deferred
     * load, if there is one. Only SAVED moves lastSaveTime, so after a cancel or an error
     * hasChanged stays true and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dalvito.ghalinewsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.FILENAME");
                // savingFilename must be cleared before another save of the same name can start,
                // because startSaver skips a name equal to it.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.dalvito.ghalinewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.dalvito.ghalinewsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's results. The AUDIO_CACHE_FILENAME extra holds the currentFilename
     * in effect when download() or cancelDownload() sent the request. A result applies to cacheMap
     * if that file is still selected, or if the current map also holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String filename = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.AUDIO_CACHE_FILENAME");
            boolean current = (filename != null && filename.equals(currentFilename));

            // DOWNLOADING sits in its own if, and DOWNLOADED starts a separate chain. An action
            // equals only one of these strings, so at most one branch runs.
            if ("com.dalvito.ghalinewsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // The URL is recorded as queued even if the request came from elsewhere, so
                    // its final result is counted against pendingDownloads.
                    addQueued(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.dalvito.ghalinewsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // The PendingIntent passed to download() travels through the downloader
                        // and is fired here once the file is on disk.
                        boolean autoplay = intent.getBooleanExtra("com.dalvito.ghalinewsongs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayAction = intent.getParcelableExtra("com.dalvito.ghalinewsongs.extra.AUTOPLAY_INTENT");
                            if (autoplayAction != null) {
                                try {
                                    autoplayAction.send();
                                }
                                catch (PendingIntent.CanceledException ignore) {
                                    // ignore
                                }
                            }
                        }
                        // This is computed before queuedUrls is changed, because removing the URL
                        // would make isQueued false.
                        boolean queued = current || isQueued(fromUri);
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (queued) {
                            // Only results that count as queued release the foreground state. When
                            // the last one finishes, the map is saved if it changed, and
                            // stopForeground(true) also removes the notification.
                            pendingDownloads--;
                            if (pendingDownloads <= 0) {
                                pendingDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to a cache file that is not selected, so
                    // AudioCacheUpdater is asked to mark the item in that file. It gets all the
                    // download's extras (including any autoplay intent) plus the file, key and
                    // path. Its answer comes back through AudioCacheUpdaterReceiver. If the
                    // current map also holds the URL, both this and the block above run.
                    if (!current) {
                        // update the cache file the download belongs to
                        final String toPath = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.dalvito.ghalinewsongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.dalvito.ghalinewsongs.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.dalvito.ghalinewsongs.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.dalvito.ghalinewsongs.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.dalvito.ghalinewsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.hasItem(fromUri))) {
                    long sizeBytes = intent.getLongExtra("com.dalvito.ghalinewsongs.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.dalvito.ghalinewsongs.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.TO_PATH");
                    // Only the last path segment is shown. For example, "/cache/a/b.mp3" gives
                    // "b.mp3"; a path with no '/' is split at the last '\\', and a null path gives
                    // "".
                    String displayName = toPath == null ? "" : toPath;
                    int pos = displayName.lastIndexOf('/');
                    if (pos < 0) {
                        pos = displayName.lastIndexOf('\\');
                    }
                    if (pos >= 0) {
                        displayName = displayName.substring(pos + 1);
                    }
                    Notification n = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int)totalBytes, (int)sizeBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            else if ("com.dalvito.ghalinewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (current || isQueued(fromUri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dalvito.ghalinewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.dalvito.ghalinewsongs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.dalvito.ghalinewsongs.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if (current || isQueued(fromUri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads whose cache file was not selected. The URL is
     * the KEY extra. If the current map also held the URL, the DOWNLOADED branch above has already
     * removed it from queuedUrls, so isQueued is false here and pendingDownloads is not
     * decremented a second time.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dalvito.ghalinewsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.PATH");
                    // The autoplay values are read from this broadcast's own extras.
                    boolean autoplay = intent.getBooleanExtra("com.dalvito.ghalinewsongs.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayAction = intent.getParcelableExtra("com.dalvito.ghalinewsongs.extra.AUTOPLAY_INTENT");
                        if (autoplayAction != null) {
                            try {
                                autoplayAction.send();
                            }
                            catch (PendingIntent.CanceledException ignore) {
                                // ignore
                            }
                        }
                    }
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        // DOWNLOADED is sent whether or not the key was still queued; only the
                        // release of the pending count depends on isQueued.
                        broadcastDownloaded(key, path);
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.dalvito.ghalinewsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dalvito.ghalinewsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A non-null receiver is a registered one. onCreate registers each receiver only while its
     * field is null, and onDestroy unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Every broadcast this service sends or receives goes through this instance, so the messages
     * stay inside the app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Sets up notifications, the current map and the four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The "audio_cache" id must match the id
        // used by getNotificationBuilder, and low importance without lights, vibration or a badge
        // keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already created a map; it is replaced only if it is missing or
        // is the AudioCacheMap.EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = cacheListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvito.ghalinewsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalvito.ghalinewsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalvito.ghalinewsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalvito.ghalinewsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalvito.ghalinewsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvito.ghalinewsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalvito.ghalinewsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalvito.ghalinewsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save is in progress when the service starts. loadingFilename is reset below
                // for the same reason.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvito.ghalinewsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalvito.ghalinewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dalvito.ghalinewsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalvito.ghalinewsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvito.ghalinewsongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dalvito.ghalinewsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dalvito.ghalinewsongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are removed first, so that no result arrives while the service is being torn
     * down.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This can start a saver, which registers cacheMap in the static registry. The map can
        // therefore outlive the service, and so its listeners are detached below, so it no longer
        // calls back into this destroyed instance.
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind request.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action string. START and SET_ITEM do nothing beyond starting
        // the service.
        final String action = intent.getAction();

        if (action.equals("com.dalvito.ghalinewsongs.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.dalvito.ghalinewsongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.FILENAME");
            // With no FILENAME extra, the save targets the selected file. For example, after
            // selecting "list" a SAVE_CACHE without a name saves "list".
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED, the save is skipped unless a change is newer than the last
            // save; for example, a change at 500 and a save at 800 skip it.
            if (!intent.getBooleanExtra("com.dalvito.ghalinewsongs.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.dalvito.ghalinewsongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        }
        else if (action.equals("com.dalvito.ghalinewsongs.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.dalvito.ghalinewsongs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.FROM_URI");
            boolean overwrite =intent.getBooleanExtra("com.dalvito.ghalinewsongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dalvito.ghalinewsongs.extra.AUTOPLAY", false);
            PendingIntent autoplayAction = intent.getParcelableExtra("com.dalvito.ghalinewsongs.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayAction);
        }
        else if (action.equals("com.dalvito.ghalinewsongs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.dalvito.ghalinewsongs.extra.FROM_URI");
            deleteCached(fromUri);
        }

        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return Service.START_NOT_STICKY;
    }

    /**
     * Delete callback attached to each map this service makes current. It turns each result into a
     * DELETED broadcast or an ERROR broadcast carrying a localized message.
     */
    private final AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String sourceUrl, String path, boolean ok) {
            if (ok) {
                broadcastDeleted(sourceUrl, path);
            }
            else {
                broadcastErrorFor(sourceUrl, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Status callback attached to each map this service makes current. It rebroadcasts each change
     * and passes it on to the optional statusListener field.
     */
    private final AudioCacheApi.StatusListener cacheListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String sourceUrl, CacheItem.CacheStatus status) {
            // when the status changes we flag this for a cache-save action later
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(sourceUrl, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(sourceUrl, status);
            }
        }
    };

    /**
     * Not-found flags are stored per cache file under the key prefix plus the name; for example,
     * file "a" uses the boolean key "notfound_a".
     */
    private static final String SHARED_PREFS_NAME = "AudioCacheService";
    private static final String SP_NOTFOUND = "notfound_";

    /**
     * currentFilename names the file whose map is cacheMap, and "" means none is selected.
     * savingFilename and loadingFilename hold the file whose save or load is in progress, or "".
     * They stop duplicate starts and filter out stale results.
     */
    private String currentFilename = "";
    private String savingFilename;
    private String loadingFilename;

    /**
     * A load deferred until the running save finishes. Each saver outcome starts it, and
     * startLoader clears it once the load is started.
     */
    private String pendingFilename = "";

    /**
     * The map that every public query and download works on. Several methods treat null as "no
     * cache", returning defaults or doing nothing.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    private AudioCacheApi.StatusListener statusListener;

    ////////////////////
    // PUBLIC METHODS //
    ////////////////////

    // static methods

    public static void putCacheMap(String filename, AudioCacheMap newMap) {
        // An empty or null name is ignored. A null map removes the entry, because
        // ConcurrentHashMap does not accept null values.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (newMap != null) {
                    cacheMaps.put(filename, newMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or before any map has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap foundMap = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                foundMap = cacheMaps.get(filename);
            }
        }
        return foundMap;
    }

    // public API

    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // if already on that file, do nothing
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    // save the list of the current file before switching
                    putCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                }
                else {
                    // no file selected yet, so merge the current list into the new one
                    switchToFile(filename, true);
                    return;
                }
            }
            switchToFile(filename, false);
        }
    }

    /**
     * Requests a merge-and-delete load for a file that is neither selected nor flagged not-found.
     * The loader receiver then merges that file into the current list and removes it.
     */
    public final void loadIfNotCached(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            if (sp != null) {
                notFound = (filename.length() > 0) &&
                                    sp.getBoolean(SP_NOTFOUND + filename, false);
            }
            if (!notFound && !filename.equals(currentFilename)) {
                // only load if the file was not marked missing and it is not the one we already have
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dalvito.ghalinewsongs.extra.FILENAME", filename);
                intent.putExtra("com.dalvito.ghalinewsongs.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    // called by clients to queue a new item for download
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URL is already queued, when its file already exists (status READY plus
     * ALREADY_IN_CACHE), or when a download is started. It returns false when there is no map, the
     * URL is empty, or no network is available. overwrite only decides whether the existing-file
     * check is skipped.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayAction) {

        if (isQueued(fromUri)) {
            // this download is already queued
            return true;
        }

        Notification n = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String path = cacheMap.getPath(fromUri);
                    File file = new File(path);
                    if (file.exists()) {
                        // already downloaded
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        return true;
                    }
                }
                if (NetworkState.isAvailable()) {
                    // Only a download that is started is counted, and keeps the service in the
                    // foreground until its result comes back.
                    pendingDownloads++;
                    startForeground(R.id.audio_download_notification, n);
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                    // The cache directory is created if needed before the item's filename and path
                    // are fixed, so the downloader receives a path whose directory exists.
                    File dir = new File(cacheMap.getDirectory());
                    dir.mkdirs();
                    String filename = cacheMap.makeFilename(fromUri);
                    cacheMap.setFilename(fromUri, filename);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.dalvito.ghalinewsongs.extra.FROM_URI", fromUri);
                    intent.putExtra("com.dalvito.ghalinewsongs.extra.TO_PATH", cacheMap.getPath(fromUri));
                    intent.putExtra("com.dalvito.ghalinewsongs.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.dalvito.ghalinewsongs.extra.AUTOPLAY", autoplay);
                    // Records which cache file this download belongs to; FileDownloaderReceiver
                    // compares it with currentFilename when the results arrive.
                    intent.putExtra("com.dalvito.ghalinewsongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.dalvito.ghalinewsongs.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayAction != null) {
                        intent.putExtra("com.dalvito.ghalinewsongs.extra.AUTOPLAY_INTENT", autoplayAction);
                    }
                    intent.putExtra("com.dalvito.ghalinewsongs.extra.OVERWRITE", false);
                    // "text/html" is listed in the UNACCEPTABLE_MIME_TYPES extra passed to the
                    // downloader.
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.dalvito.ghalinewsongs.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(intent);
                    // Marking the URL queued makes a repeated call for the same URL return true at
                    // the top without starting a second download.
                    addQueued(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    // called by clients to cancel an existing download
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent intent = new Intent("com.dalvito.ghalinewsongs.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.dalvito.ghalinewsongs.extra.FROM_URI", fromUri);
                    intent.putExtra("com.dalvito.ghalinewsongs.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.dalvito.ghalinewsongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    // called by clients to delete an existing cached file
    public final boolean deleteCached(final String url) {
        boolean exists = false;
        if (cacheMap != null) {
            if (url != null && url.length() > 0) {
                if (NetworkState.isAvailable()) {
                    if (cacheMap.isCached(url)) {
                        final String path = cacheMap.getPath(url);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onComplete(boolean ok) {
                                        if (ok) {
                                            cacheMap.setDownloaded(url, false);
                                            cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
                                            broadcastDeleted(url, path);
                                        }
                                        else {
                                            broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                deleter.execute(path);
                            }
                            else {
                                cacheMap.setDownloaded(url, false);
                                cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
                            }
                        }
                        exists = true;
                    }
                }
            }
        }
        return exists;
    }

    /**
     * Without a map, the result is CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(String fromUri) {
        final CacheItem cacheItem;
        if (cacheMap != null) {
            cacheItem = cacheMap.getItem(fromUri);
        }
        else cacheItem = CacheItem.empty();
        return cacheItem;
    }

    /**
     * hasItem and isCached report false when there is no map.
     */
    public final boolean hasItem(String fromUri) {
        boolean does = false;
        if (cacheMap != null) {
            does = cacheMap.hasItem(fromUri);
        }
        return does;
    }

    public final boolean isCached(String fromUri) {
        boolean exists = false;
        if (cacheMap != null) {
            exists = cacheMap.isCached(fromUri);
        }
        return exists;
    }

    /**
     * Returns the full path, in the cache directory, of the file that a CacheItem's filePath names.
     * Without a map, the path is "".
     */
    public final String getCachedFilePath(String filePath) {
        String path = "";

        if (cacheMap != null) {
            // Joins the directory and the name; for example, directory "/cache" with "a.mp3" gives
            // "/cache/a.mp3".
            path = new File(cacheMap.getDirectory(), filePath).getPath();
        }

        return path;
    }

    /**
     * Returns "" when there is no map; otherwise the map decides the path.
     */
    public final String getCachePath(String fromUri) {
        String path = "";

        if (cacheMap != null) {
            path = cacheMap.getPath(fromUri);
        }

        return path;
    }

    /**
     * The item setters below do nothing when there is no map.
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, flag);
        }
    }

    public final void setCacheProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    ///////////////////////
    // PRIVATE UTILITIES //
    ///////////////////////

    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Static so that it needs only a Context. apply() writes the flag to preferences in the
     * background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean(SP_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the filename before the saver starts, because the saver's intent
     * carries only the name. A name that is already being saved is skipped, and savingFilename is
     * set before the start so that repeated calls are filtered too.
     */
    private void startSaver(String filename, AudioCacheMap saveCache) {
        if (filename != null && filename.length() > 0) {
            if (saveCache != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    AudioCacheService.putCacheMap(filename, saveCache);
                    intent.putExtra("com.dalvito.ghalinewsongs.extra.FILENAME", filename);
                    savingFilename = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Strictly greater, so a change and a save at the same millisecond count as unchanged.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. Content text and progress set on it remain in later builds, which is
     * why download() resets the text to "" before building its foreground notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * ArraySet keeps each URL once, so queuing a URL twice needs only one removal.
     */
    private void addQueued(String url) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(url);
    }

    /**
     * For an unknown file, a fresh map (when load is true, the outgoing one, so that LOADED merges
     * it) is registered and a loader is started. For a known file, listeners are reattached and,
     * when load is true, the outgoing map is merged into it. currentFilename changes last.
     */
    private void switchToFile(String filename, boolean load) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            if (!load || cacheMap == null)
                cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = cacheListener;
            putCacheMap(filename, cacheMap);
            // currentFilename is set only after the loader starts. The loader's LOADED broadcast
            // arrives later, by which time the name matches and the receiver's equality check
            // accepts it.
            startLoader(filename);
        }
        else {
            cache.deleteListener = mapListener;
            cache.statusListener = cacheListener;
            if (load && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        currentFilename = filename;
    }

    // reports

    final void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalvito.ghalinewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvito.ghalinewsongs.extra.FROM_URI", key);
        intent.putExtra("com.dalvito.ghalinewsongs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalvito.ghalinewsongs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvito.ghalinewsongs.extra.FROM_URI", key);
        intent.putExtra("com.dalvito.ghalinewsongs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalvito.ghalinewsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvito.ghalinewsongs.extra.FROM_URI", key);
        intent.putExtra("com.dalvito.ghalinewsongs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalvito.ghalinewsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvito.ghalinewsongs.extra.FROM_URI", key);
        intent.putExtra("com.dalvito.ghalinewsongs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, and the URL goes in the FILE extra.
     */
    final void broadcastStatusChange(String sourceUrl, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.dalvito.ghalinewsongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvito.ghalinewsongs.extra.STATUS", status.name());
        intent.putExtra("com.dalvito.ghalinewsongs.extra.FILE", sourceUrl);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.dalvito.ghalinewsongs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvito.ghalinewsongs.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalvito.ghalinewsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvito.ghalinewsongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends FILE as "" when no item or file can be named; broadcastErrorFor adds the URL and an
     * ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dalvito.ghalinewsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvito.ghalinewsongs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dalvito.ghalinewsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvito.ghalinewsongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dalvito.ghalinewsongs.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalvito.ghalinewsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvito.ghalinewsongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Skips a null or empty name and a name that is already loading. loadingFilename is set before
     * the loader starts, so the results can be matched against it, and a deferred load for the
     * same name is cleared.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dalvito.ghalinewsongs.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Safe to call with a null URL, and false whenever nothing is queued.
     */
    final boolean isQueued(String url) {
        return queuedUrls != null && url != null && queuedUrls.contains(url);
    }

}
