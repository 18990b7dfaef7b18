/*
 * Drives AudioService through onStartCommand with a playlist built from the app's Audio275711
 * resource arrays, while ShadowMediaPlayer turns every source into a playable one-second track.
 * The receiver turns each state, position and error broadcast into one string, and events idles
 * the main looper, then returns and clears that list, so each assertion sees only what one step
 * caused. The tests cover the playback controls, what happens when a track completes under each
 * repeat mode, waiting for a playlist from its manager, and a source that cannot be played.
 */
package com.dalvito.ghalinewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A state change is stored as its state name, a position change as "at" and the
            // position, anything else as its error message.
            events.add(action.equals(AudioService.BROADCAST_STATE_CHANGED) ? intent.getStringExtra(AudioService.EXTRA_STATE)
                    : action.equals(AudioService.BROADCAST_POSITION_CHANGED)
                    ? "at " + intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1)
                    : intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        }
    };
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source is a playable track of one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Playlist.Builder builder = new Playlist.Builder(app);
        // The key is the playlist id that the third test passes in EXTRA_PLAYLIST_ID.
        builder.key = "k";
        playlist = builder.withResources(app, R.array.Audio275711_track_files, R.array.Audio275711_track_titles,
                R.array.Audio275711_track_descriptions, R.array.Audio275711_track_types).build();
        // The service is created and handed the playlist directly, without binding.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private List<String> send(String action, int index) {
        // Every command uses start id 1; an index of -1 leaves the track to the service.
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        return events();
    }

    private List<String> events() {
        // Broadcasts are posted to the main looper, so it is idled before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> r = new ArrayList<>(events);
        events.clear();
        return r;
    }

    /** Plays the track to its end, and whatever the service then starts. */
    private void complete(int index) {
        send(service.playAction(), index);
        // 1100 ms is past the 1000 ms duration, so the completion fires along with whatever it
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playPauseResumeSkipSeekAndStop() {
        // Index 1 is "Second Track"; starting from stopped goes through Preparing before Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), send(service.playAction(), 1));
        assertEquals("Second Track", service.getTitle());
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Second Track", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Arrays.asList("Paused"), send(service.pauseAction(), 1));
        // Resuming a paused track skips Preparing.
        assertEquals(Arrays.asList("Playing"), send(service.playAction(), 1));
        // From index 1, next goes to index 2, "Third Track", and previous brings it back to 1.
        send(service.nextAction(), -1);
        assertEquals("Third Track", service.getCurrentItem().title);
        assertEquals(Arrays.asList("Preparing", "Playing"), send(service.previousAction(), -1));
        assertEquals(1, playlist.currentIndex());
        // Paused, the position moves only by seeking.
        assertEquals(Arrays.asList("Paused"), send(service.pauseAction(), -1));
        service.seekTo(500);
        assertEquals(Arrays.asList("at 500"), events());
        assertEquals(500, service.getPosition());
        assertEquals(Arrays.asList("Stopped"), send(service.stopAction(), -1));
        assertFalse(service.hasTrack());
        // With no track the position reads -1.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 0 and keeps playing.
        complete(0);
        assertEquals(0, playlist.currentIndex());
        assertTrue(service.isPlaying());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Index 3 is the last track, so ALL_TRACKS wraps to 0 and keeps playing.
        complete(3);
        assertEquals(0, playlist.currentIndex());
        assertTrue(service.isPlaying());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat OFF the end of the last track stops playback.
        complete(3);
        assertEquals(Arrays.asList("Stopped"), events());
        assertFalse(service.hasTrack());
    }

    @Test
    public void playOfAPlaylistItDoesNotHoldWaitsForItsManager() {
        // With no playlist held, a play must load the one named by EXTRA_PLAYLIST_ID first.
        service.setPlaylist(null);
        Intent load = new Intent("load", null, app, Audio275711_PlaylistManager.class);
        service.onStartCommand(new Intent(service.playAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "k").putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // The service fires the load PendingIntent, which starts the manager with its "load"
        // action.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        Playlist.Builder seed = new Playlist.Builder(app);
        seed.key = "k";
        // An expanded playlist with the same key is not yet the loaded one, so the service still
        // holds none and nothing plays.
        AudioService.onPlaylistExpanded(seed.build());
        events();
        assertNull(service.getPlaylist());
        // Once the full playlist is loaded, the waiting play goes ahead at index 2, "Third Track".
        AudioService.onPlaylistLoaded(playlist);
        assertEquals(Arrays.asList("Preparing", "Playing"), events());
        assertSame(playlist, service.getPlaylist());
        assertEquals("Third Track", service.getTitle());
    }

    @Test
    public void anUnplayableTrackStopsWithAnError() {
        // The shadow player throws for this source, which index 3 uses, so the play ends in
        // Stopped and an error message.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://radio.invalid/stream"), new IOException());
        assertEquals(Arrays.asList("Stopped", "Unable to play Live Radio"), send(service.playAction(), 3));
    }
}
