/*
 * Drives the playlist screen Audio275711 under Robolectric and checks what it shows and what
 * AudioService holds after taps, menu items and seek-bar moves. Each test builds one or more
 * screens, and every step that acts on the screen is followed by host.run() before any assertion
 * reads views or the service. Rows are read through list(), which measures and lays out the
 * RecyclerView on every call so that its rows exist as child views. tearDown pauses, stops and
 * destroys every screen built, then ends the Host, in that order.
 */
package com.dalvito.ghalinewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The playlist screen as Robolectric starts it, with Host running its services. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    /**
     * Holds every controller a test builds, not just the latest, so tearDown can end each one; the
     * shuffle test calls start() twice and leaves two entries here.
     */
    private final List<ActivityController<Audio275711>> screens = new ArrayList<>();
    private Audio275711 screen;

    @Before
    public void setUp() {
        // Any media source reports a duration of 1000 ms and a preparation delay of 0, so seeking
        // to 500 later lands inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        host = new Host();
    }

    /** The local broadcast manager outlives the test's application: what registered there ends. */
    @After
    public void tearDown() {
        // Screens are torn down before host.end(), so each screen ends while Host is still
        // running.
        for (ActivityController<Audio275711> controller : screens) {
            controller.pause().stop().destroy();
        }
        host.end();
    }

    private Audio275711 start() {
        screens.add(Robolectric.buildActivity(Audio275711.class).setup());
        // screen always points at the newest activity; earlier screens stay alive until tearDown.
        screen = screens.get(screens.size() - 1).get();
        host.run();
        return screen;
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView has no child views and
        // getChildCount() is 0; 4000 px of height leaves room for every row, so child i is row i
        // as long as the list is not scrolled.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private TextView rowTitle(int position) {
        return (TextView) list().getChildAt(position).findViewById(R.id.title);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        // list() runs again on each pass, redoing the layout before each row is read.
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(rowTitle(i).getText().toString());
        }
        return titles;
    }

    private String status() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void startsWithTheExpandedBuiltInListAndNoTrack() {
        start();
        assertEquals("Songs", screen.getTitle().toString());
        // With no saved playlist, the screen shows the four built-in rows in this order.
        assertEquals(List.of("First Track", "Second Track", "Third Track", "Live Radio"), rows());
        assertEquals("No track", status());
        assertEquals(PlaylistStatus.SAVED, Audio275711_PlaylistManager.getStatus(screen));
    }

    @Test
    public void loadsASavedPlaylistInsteadOfExpanding() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = "Audio275711/playlist_739993_679314_275711";
        // addTracks takes parallel arrays with one element per track; here there is one track,
        // titled "Saved Track".
        Playlist saved = builder.addTracks(new String[]{"track2.wav"}, new String[]{"Saved Track"},
                new String[]{""}, new String[]{"asset"}).build();
        // The playlist is written before start(), so the screen's first load finds it and shows
        // one row in place of the four built-in ones.
        new Playlist.PlaylistLoader(saved).save(app, "Audio275711_playlist.json");
        start();
        assertEquals(List.of("Saved Track"), rows());
    }

    @Test
    public void playsATappedTrackPausesMovesAndSeeks() {
        start();
        AudioService service = host.service(AudioService.class);
        // Child 1 is the second row, so "Second Track" starts playing.
        list().getChildAt(1).performClick();
        host.run();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Second Track", status());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.next);
        assertEquals("Third Track", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Second Track", service.getCurrentItem().title);

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // Paused, the position moves only by seeking.
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, because no touch moves the bar here;
        // 500 is inside the 1000 ms duration set in setUp.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        host.run();
        assertEquals(500, service.getPosition());

        // With another list in the service, next and previous only move this list's selection.
        Playlist.Builder other = new Playlist.Builder(app);
        other.key = "other";
        // The service now holds a playlist whose id is "other", which is not the one the screen
        // shows.
        service.setPlaylist(other.addTracks(new String[]{"track1.wav"}, new String[]{"Other"},
                new String[]{""}, new String[]{"asset"}).build());
        click(R.id.next);
        // A bold title marks the selected row: next moves the selection from row 1 to row 2, and
        // prev moves it back, while the service keeps "other".
        assertEquals(Typeface.BOLD, rowTitle(2).getTypeface().getStyle());
        click(R.id.prev);
        assertEquals(Typeface.BOLD, rowTitle(1).getTypeface().getStyle());
        assertEquals("other", service.getPlaylist().id);
    }

    @Test
    public void aTrackAskedForAtLaunchPlaysOnceAndNotAgainAfterStopAndRotation() {
        screens.add(Robolectric.buildActivity(Audio275711.class,
                new Intent(app, Audio275711.class).putExtra("AutoPlayTrack", 1)).setup());
        screen = screens.get(0).get();
        host.run();
        AudioService service = host.service(AudioService.class);
        assertEquals("Second Track", service.getCurrentItem().title);
        screen.onOptionsItemSelected(menu().findItem(R.id.stop));
        host.run();
        // recreate() rebuilds the activity with the same intent, so the extra is still there;
        // hasTrack() being false shows it is not played a second time.
        screen = screens.get(0).recreate().get();
        host.run();
        assertFalse(service.hasTrack());
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKeptForTheNextScreen() {
        start();
        // Repeat steps from off to the current song, then to all songs; each tap raises a toast
        // naming the new mode.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getPlaylist().repeatMode);

        // The second screen is built after the modes were set, so its menu shows repeat all and
        // shuffle on; one more tap on each indicator takes repeat back to off and shuffle to off.
        start();
        // onPrepareOptionsMenu is called by hand so the checked states are brought up to date
        // before they are read.
        screen.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        screen.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void refreshExpandsTheListAgainAndStopsTheSpinner() {
        start();
        // Keeps the first adapter item so the check below can show that refresh put new objects in
        // the list.
        Object first = ((PlaylistAdapter) list().getAdapter()).getItem(0);
        screen.onOptionsItemSelected(menu().findItem(R.id.refresh));
        // The refresh item's expanded action view is the spinner; it stays open until host.run()
        // lets the refresh finish.
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertNotSame(first, ((PlaylistAdapter) list().getAdapter()).getItem(0));
        // The list is rebuilt from scratch and still has four rows.
        assertEquals(4, rows().size());
    }
}
