package com.dalvito.ghalinewsongs;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the services that load, save and update cache files. The work of each start intent runs
 * in turn in the background, and its outcome is broadcast as the subclass's prefix plus the name
 * work returns, carrying the start intent's extras. Work not ended when the service is destroyed
 * is answered with CANCELLED. The saver and the updater, which are started with
 * startForegroundService, go to the foreground first. The service stops when no work is left.
 */
abstract class CacheFileService extends Service {

    static final String EXTRA = "com.dalvito.ghalinewsongs.extra.";

    private final String broadcastPrefix;
    private final boolean foreground;
    private final Set<AsyncTask<Void, Void, String>> tasks = new HashSet<>();

    CacheFileService(String broadcastPrefix, boolean foreground) {
        this.broadcastPrefix = broadcastPrefix;
        this.foreground = foreground;
    }

    /**
     * Does the work of one start intent and names its outcome, such as SAVED or ERROR.
     */
    abstract String work(Intent intent);

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (foreground) {
            // The channel is the one AudioCacheService makes before it starts this service.
            startForeground(R.id.audio_cache_file_notification,
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.audio_cache_saving))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setShowWhen(false)
                            .build());
        }
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... v) {
                return work(intent);
            }

            @Override
            protected void onPostExecute(String outcome) {
                finish(this, intent, outcome);
            }

            @Override
            protected void onCancelled(String outcome) {
                finish(this, intent, "CANCELLED");
            }
        };
        tasks.add(task);
        task.execute();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (AsyncTask<Void, Void, String> task : tasks) {
            task.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void finish(AsyncTask<Void, Void, String> task, Intent intent, String outcome) {
        Intent reply = new Intent(broadcastPrefix + outcome);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(reply);
        tasks.remove(task);
        if (tasks.isEmpty()) {
            stopSelf();
        }
    }
}
