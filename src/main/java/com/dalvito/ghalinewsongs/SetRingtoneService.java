package com.dalvito.ghalinewsongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the phone's ringtone, notification sound or alarm sound, on its worker thread.
 * The track is copied to the shared folder for that kind, added to the media store as that kind
 * and made the default. A local broadcast RINGTONE_SET follows, or ERROR with a MESSAGE when any
 * step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.dalvito.ghalinewsongs.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        try {
            setRingtone(item, folder, type);
        } catch (Exception e) {
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_MESSAGE, getString(R.string.ringtone_not_set, e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the public folder for the type, under the last part of its address,
     * and makes its media store entry the default. The source is opened first, so a track that
     * cannot be read leaves nothing behind.
     */
    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        try (InputStream in = openTrack(item, folder)) {
            String name = Uri.parse(item.url).getLastPathSegment();
            File file = new File(Environment.getExternalStoragePublicDirectory(kindFolder(type)), name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(kindColumn(type), true);
            // From Android 10 the media store makes the file from its folder and name and hands
            // out the stream to fill it. Before that the app writes the file and registers its path.
            boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            if (scoped) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, kindFolder(type));
            } else {
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            ContentResolver resolver = getContentResolver();
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri would make the default silent, so it counts as a failure.
            if (uri == null) {
                throw new IOException(name);
            }

            try (OutputStream out = scoped ? resolver.openOutputStream(uri) : new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
    }

    /**
     * A packaged track is read from the playlist's asset folder, a file from its path and any
     * other track is downloaded from its URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        } else if (item.source == AudioItem.Source.FILE) {
            return new FileInputStream(item.url);
        }
        return new URL(item.url).openStream();
    }

    private static String kindFolder(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static String kindColumn(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            case RingtoneManager.TYPE_ALARM:
                return MediaStore.Audio.AudioColumns.IS_ALARM;
            default:
                return MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }
    }
}
