/*
 * Drives the Audio275711 screen under Robolectric, with a Host standing in for its services. start
 * creates the Host before the activity, so the screen's bindService calls find binders, and then
 * runs what setup started. Each query rebuilds a row's context menu into a ContextMenuBuilder and
 * tells its entries apart by group id. In these tests, group 6 opens track info, 1 to 3 set
 * sounds, 4 shares, 12 downloads, 19 deletes the download, and 11 and 14 lead to playback. until
 * repeats host.run against a 20-second deadline while worker threads finish downloads or dialogs.
 * tearDown closes the activity and ends the Host's services.
 */
package com.dalvito.ghalinewsongs;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The screen's row menu and what it leads to: track info, sounds, share, downloads, and the
 * track info dialog across a recreated activity. Rows of the built-in list: First Track, Second
 * Track, Third Track (packaged), Live Radio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenMenuTest.ManagedDialogs.class)
public class ScreenMenuTest {

    /**
     * Robolectric's ShadowActivity keeps the dialogs of showDialog in a map of its own: it
     * prepares a dialog only when it creates it, and saves none with the activity's state. This
     * gives back the framework's managed dialogs, prepared on each show and restored on recreation.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Framework.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Framework.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    public interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private ActivityController<Audio275711> controller;
    private Audio275711 screen;
    private HttpServer server;

    @Before
    public void setUp() {
        // Each media source is reported as 1000 ms long with no preparation delay, so playback can
        // reach Playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // The local broadcast manager outlives the test's application: what registered there ends.
        controller.pause().stop().destroy();
        host.end();
        // The descriptor transform set in a test is static, so reset keeps it from reaching later
        // tests.
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    private void start() {
        // The Host must come first: it registers binders for the intents the screen binds with
        // during setup.
        host = new Host();
        controller = Robolectric.buildActivity(Audio275711.class).setup();
        screen = controller.get();
        host.run();
    }

    /** The groups of the entries of a row's context menu. */
    private List<Integer> groups(int position) {
        // A fresh menu is built each time, because its entries depend on current state such as
        // phone type and cached files.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Picks the entry of the given group from a row's context menu. */
    private void select(int group, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // Each entry's item id is the row position it was built for.
                assertEquals(position, item.getItemId());
                assertTrue(screen.onContextItemSelected(item));
                return;
            }
        }
        fail("no entry of group " + group + " for row " + position);
    }

    /** Runs the services, the loopers and the worker threads until done holds. */
    private void until(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        // host.run comes before each check, so work started by the last selection is driven at
        // least once.
        for (host.run(); !done.getAsBoolean(); host.run()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    /** Waits for the track info dialog; its title, artist, album, year, station, description, null where hidden. */
    private List<String> trackInfo() throws InterruptedException {
        // The dialog is filled asynchronously, so the wait lasts until an AlertDialog is actually
        // showing.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        List<String> fields = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView text = ShadowDialog.getLatestDialog().findViewById(id);
            fields.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
        }
        return fields;
    }

    @Test
    public void trackInfoShowsTheTagsOrTheStreamTitleAndComesBackAfterRecreation() throws Exception {
        // The screen opens the asset anew, so the tags are keyed by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource track1;
        try (AssetFileDescriptor fd = app.getAssets().openFd("audio/track1.wav")) {
            track1 = DataSource.toDataSource(null, fd.getStartOffset(), 0);
        }
        ShadowMediaMetadataRetriever.addMetadata(track1, METADATA_KEY_TITLE, "One");
        ShadowMediaMetadataRetriever.addMetadata(track1, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(track1, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(track1, METADATA_KEY_YEAR, "1999");
        start();

        // radio.invalid has no status page: the stream's title alone.
        select(6, 3);
        // radio.invalid cannot be reached, so the stream title and description are shown and every
        // tag field is hidden.
        assertEquals(Arrays.asList("Live Radio", null, null, null, null, "A live radio stream."), trackInfo());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        select(6, 0);
        List<String> shown = trackInfo();
        assertEquals(Arrays.asList("One", "Band", "Album", "1999", null, "The first packaged track."), shown);

        Dialog before = ShadowDialog.getLatestDialog();
        // After recreation, the managed dialog is restored as a new object with the same fields.
        controller.recreate();
        screen = controller.get();
        assertEquals(shown, trackInfo());
        assertNotSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void soundEntriesAskForSettingsThenStorageThenStartTheServiceAndRefuseAStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone, the group 1 entry is left out. With GSM it appears right after group 6.
        assertEquals(Arrays.asList(6, 2, 3, 4), groups(0).subList(0, 4));
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertEquals(Arrays.asList(6, 1, 2, 3, 4), groups(0).subList(0, 5));

        ShadowActivity shadow = shadowOf(screen);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            // Storage is denied again in each round, so every sound entry has to ask for it.
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();

            // Refused on the settings screen: nothing more happens.
            Intent settings = askForSettings(group, false);
            shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
            assertNull(shadowOf(app).peekNextStartedService());
            // Refusing at the settings screen requests no permission: the last request is still
            // the one before.
            assertSame(asked, shadow.getLastRequestedPermission());

            // Granted there: storage is asked for under the entry's code, then the service is started.
            settings = askForSettings(group, true);
            shadow.receiveResult(settings, Activity.RESULT_OK, null);
            asked = shadow.getLastRequestedPermission();
            assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
            ShadowActivity.IntentForResult prompt = shadow.getNextStartedActivityForResult();
            // The permission prompt uses the entry's group, 1 to 3, as its request code.
            assertEquals(group, prompt.requestCode);
            assertNull(shadowOf(app).peekNextStartedService());
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The result carries the permission names and grant codes, as the system prompt's
            // reply would.
            shadow.receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
            AudioItem item = started.getParcelableExtra("com.dalvito.ghalinewsongs.SetRingtoneService.AUDIO_ITEM");
            assertEquals(Arrays.asList("track1.wav", "First Track"), Arrays.asList(item.url, item.title));
            assertEquals("audio", started.getStringExtra("com.dalvito.ghalinewsongs.SetRingtoneService.AUDIO_FOLDER"));
            // Group 1 sets the ringtone, 2 the notification sound and 3 the alarm.
            assertEquals(types[group - 1], started.getIntExtra("com.dalvito.ghalinewsongs.SetRingtoneService.RINGTONE_TYPE", -1));
        }

        // With both grants in place a stream is refused at once.
        select(2, 3);
        // The stream row is refused with a toast at once, and no service is started.
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    /** Picks a sound entry of the first row without settings access, agrees, and sets the access. */
    private Intent askForSettings(int group, boolean granted) {
        setCanWrite(false);
        select(group, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the agreement start the settings request before it is read.
        Host.idle();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals("package:com.dalvito.ghalinewsongs", request.intent.getDataString());
        assertEquals(50, request.requestCode);
        setCanWrite(granted);
        return request.intent;
    }

    private void setCanWrite(boolean granted) {
        // The write-settings app op decides settings access: ERRORED stands for no access and
        // ALLOWED grants it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void shareSendsTheTrackFromTheRowMenuAndTheOptionsMenu() throws Exception {
        start();
        // A live row is shared with its title and stream URL, and a packaged row with its title
        // alone.
        String live = screen.getString(R.string.listening_to, "Live Radio http://radio.invalid/stream");
        select(4, 3);
        assertShared(live);
        select(4, 0);
        assertShared(screen.getString(R.string.listening_to, "First Track"));

        // Playing: the service's track; stopped: the list's current track.
        select(14, 3);
        // After playing the live row, the options menu's share uses the service's track.
        host.run();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertShared(live);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        host.run();
        assertFalse(host.service(AudioService.class).hasTrack());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        // Once stopped with no track, share falls back to the list's current item, which is still
        // the live row.
        assertShared(live);
    }

    private void assertShared(String text) {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Saves a list of a track served from this machine and a packaged one; returns the first's URL. */
    private String saveListWithAServedTrack() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            // The body is 20000 zero bytes, which makes the cached file's length easy to check.
            byte[] body = new byte[20000];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        // This key and the file name below are what the screen loads at start, so row 0 is the
        // served song and row 1 is track1.wav.
        Playlist saved = new Playlist.Builder("Audio275711/playlist_739993_679314_275711", "Songs")
                .addTracks(new String[] {url, "track1.wav"}, new String[] {"Song", "First Track"},
                        new String[] {"", ""}, new String[] {"url", "asset"}).build();
        new Playlist.PlaylistLoader(saved).save(app, "Audio275711_playlist.json");
        return url;
    }

    @Test
    public void downloadEntriesOfAUrlTrackReachTheCacheAndDeleteRemovesTheFile() throws Exception {
        String url = saveListWithAServedTrack();
        start();

        List<Integer> entries = groups(0);
        // A URL row that is not cached offers groups 11, 12 and 14, but not 13 or 19. The asset
        // row offers neither download entry.
        assertTrue(entries.toString(), entries.containsAll(Arrays.asList(11, 12, 14)));
        assertFalse(entries.contains(13) || entries.contains(19));
        assertFalse(groups(1).contains(11) || groups(1).contains(12));

        AudioCacheService cache = host.service(AudioCacheService.class);
        select(12, 0);
        until(() -> cache.isCached(url));
        File file = new File(cache.getCachePath(url));
        assertEquals(20000, file.length());
        assertTrue(groups(0).contains(19));
        // Once the file is cached, the delete entry 19 takes the place of both download entries.
        assertFalse(groups(0).contains(11) || groups(0).contains(12));

        select(19, 0);
        until(() -> !cache.isCached(url));
        assertFalse(file.exists());
        assertFalse(groups(0).contains(19));

        AudioService audio = host.service(AudioService.class);
        select(11, 0);
        // Entry 11 on an uncached track ends with the track playing and cached again.
        until(() -> audio.getState() == AudioService.State.Playing);
        assertTrue(cache.isCached(url));
        assertEquals(url, audio.getCurrentItem().url);
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileWithItsServerStopped() throws Exception {
        String url = saveListWithAServedTrack();
        List<DataSource> sources = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        select(12, 0);
        until(() -> cache.isCached(url));
        // With the server stopped, playback can only come from the cached file.
        server.stop(0);

        AudioService audio = host.service(AudioService.class);
        select(14, 0);
        until(() -> audio.getState() == AudioService.State.Playing);
        // The last source the player received is the cache path, not the URL.
        assertEquals(DataSource.toDataSource(cache.getCachePath(url)), sources.get(sources.size() - 1));
        assertFalse(audio.isStreaming());
    }
}
