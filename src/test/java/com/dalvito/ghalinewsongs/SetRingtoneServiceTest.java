/*
 * Starts SetRingtoneService with an asset track and a ringtone type, then checks the single local
 * broadcast it sends and the system default it leaves behind. setAs runs the service's worker
 * looper first and the main looper second, so the service's work is done and its broadcast has
 * been delivered to the receiver registered in listen. One test sets the same asset as ringtone,
 * notification and alarm in turn and follows each new default into the media store. The other asks
 * for an asset that cannot be read and checks that an error message arrives and the earlier
 * ringtone stays set.
 */
package com.dalvito.ghalinewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts collect here in arrival order; setAs takes each one out, so the list is empty
     * again before the next call.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter("com.dalvito.ghalinewsongs.SetRingtoneService.RINGTONE_SET");
        // One receiver hears both the success action and the error action, so either outcome lands
        // in received.
        filter.addAction("com.dalvito.ghalinewsongs.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Starts the service as Audio275711 does, waits for its worker and returns its broadcast. */
    private Intent setAs(String url, int type) {
        Intent i = new Intent(app, SetRingtoneService.class);
        i.putExtra("com.dalvito.ghalinewsongs.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(url, "Track", "", AudioItem.Source.ASSET));
        i.putExtra("com.dalvito.ghalinewsongs.SetRingtoneService.AUDIO_FOLDER", "audio");
        i.putExtra("com.dalvito.ghalinewsongs.SetRingtoneService.RINGTONE_TYPE", type);
        // startCommand is given flags 0 and start id 1; the service's work then waits on its own
        // looper.
        Robolectric.buildService(SetRingtoneService.class, i).create().startCommand(0, 1);
        // The worker is found by the name of its thread; idling its looper runs the queued work,
        // and the main looper is idled afterwards so the local broadcast reaches the receiver.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().contains("SetRingtoneService")) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast is expected per start, either success or error.
        assertEquals(1, received.size());
        return received.remove(0);
    }

    @Test
    public void packagedTrackBecomesTheDefaultOfEachType() throws Exception {
        // The three arrays run in parallel: index k pairs a ringtone type with its public folder
        // and its media store flag column.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int k = 0; k < types.length; k++) {
            assertEquals("com.dalvito.ghalinewsongs.SetRingtoneService.RINGTONE_SET",
                    setAs("track1.wav", types[k]).getAction());
            // The default names the media store entry of a full copy in that kind's folder.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[k]);
            // The query reads back the file path and the flag column for this kind from the entry
            // the new default points to.
            try (Cursor row = app.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA, kinds[k]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                File file = new File(row.getString(0));
                assertEquals(new File(Environment.getExternalStorageDirectory(), folders[k]), file.getParentFile());
                // Equal lengths show the asset was copied whole into that folder.
                assertEquals(app.getAssets().openFd("audio/track1.wav").getLength(), file.length());
                // The entry is flagged 1 in the column for this kind.
                assertEquals(1, row.getInt(1));
            }
        }
    }

    @Test
    public void unreadableTrackSendsErrorAndKeepsTheDefault() {
        // An earlier default is stored first, so the test can show the failed run leaves it in
        // place.
        String old = "content://media/internal/audio/media/7";
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, old);

        // The test relies on there being no asset named missing.wav in the audio folder.
        Intent error = setAs("missing.wav", RingtoneManager.TYPE_RINGTONE);

        assertEquals("com.dalvito.ghalinewsongs.SetRingtoneService.ERROR", error.getAction());
        assertNotNull(error.getStringExtra("com.dalvito.ghalinewsongs.SetRingtoneService.MESSAGE"));
        assertEquals(Uri.parse(old), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
