/*
 * Tests each generated playlist manager service in turn, through a parameterized runner. The
 * manager's onHandleIntent is called directly by reflection, and its local broadcasts are read
 * back as "NAME STATUS" strings after the main looper is idled. The current playlist is a static
 * on the manager's superclass, reached by reflection and reset to null before each test. A local
 * HttpServer stands in for a remote m3u list and holds every request until `answer` is released,
 * which lets the cancel test interrupt a fetch in progress. Each manager subclass routes its
 * resources through `served`, which swaps one track file entry for that server's list URL.
 */
package com.dalvito.ghalinewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Each manager, driven by the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The extras share this prefix for all three screens, while actions and broadcasts carry the
     * screen's name (see prefix).
     */
    private static final String EXTRA = "com.dalvito.ghalinewsongs.PlaylistManager.extra.";
    /** The address that the managers below give for the playlist file entry of the track files. */
    static String listUrl;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The screen name builds the action and broadcast names and the preferences file name. The
        // class is the manager that gets built.
        return Arrays.asList(new Object[][] {{"Audio275711", M275711.class}, {"Audio258755", M258755.class},
                {"Audio275667", M275667.class}});
    }

    /**
     * Overriding getResources is what lets a test change where the manager's track file array
     * points.
     */
    public static class M275711 extends Audio275711_PlaylistManager {
        @Override
        public Resources getResources() {
            return served(super.getResources());
        }
    }

    public static class M258755 extends Audio258755_PlaylistManager {
        @Override
        public Resources getResources() {
            return served(super.getResources());
        }
    }

    public static class M275667 extends Audio275667_PlaylistManager {
        @Override
        public Resources getResources() {
            return served(super.getResources());
        }
    }

    /**
     * Only Audio275711_track_files is changed: its entry at index 2 becomes listUrl. listUrl is
     * read each time the array is fetched, so a test that changes it later sees the new address.
     * Cloning keeps the write off the array that base returned.
     */
    static Resources served(final Resources base) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] values = base.getStringArray(id).clone();
                if (id == R.array.Audio275711_track_files) {
                    values[2] = listUrl;
                }
                return values;
            }
        };
    }

    private final String screen;
    private final Class<? extends IntentService> type;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The STATUS extra can be absent, as with PLAYLIST_SAVED, and then no status is
            // appended.
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // The prefix and "broadcast." are cut from the action, so an action ending in
            // broadcast.ERROR with status ERROR_SAVING becomes "ERROR ERROR_SAVING".
            received.add(intent.getAction().substring(prefix().length() + "broadcast.".length())
                    + (status == null ? "" : " " + status));
        }
    };
    private HttpServer server;
    /**
     * `requested` shows that a fetch has reached the server, and `answer` holds the handler until
     * the test lets it reply.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch answer = new CountDownLatch(1);

    public PlaylistManagerTest(String screen, Class<? extends IntentService> type) {
        this.screen = screen;
        this.type = type;
    }

    private String prefix() {
        return "com.dalvito.ghalinewsongs." + screen + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(prefix() + "broadcast." + b);
        }
        // An intent matches a filter only if every category it carries is in that filter, so this
        // lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, filter);
        // The server gives /lists/more.m3u, once asked to answer; any other path is missing.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.countDown();
            try {
                // If nothing releases the handler within 10 seconds, it answers anyway.
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            // The list holds one relative entry with an EXTINF title and one absolute entry
            // without a title, so both ways of resolving an entry get checked.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Remote One\nsongs/one.mp3\nhttp://other.invalid/two.mp3\n".getBytes("UTF-8");
            boolean found = exchange.getRequestURI().getPath().equals("/lists/more.m3u");
            // Any other path, such as gone.m3u, gets 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? body : new byte[0]);
            }
        });
        server.start();
        // The URL is built after start so the bound port is known. served() reads it from here.
        listUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/more.m3u";
        // The current playlist is static and would otherwise carry over from an earlier test.
        setCurrent(null);
    }

    @After
    public void tearDown() {
        // Releasing a handler that is still waiting lets its thread end before the server stops.
        // Unregistering matters because the local broadcast manager outlives the test.
        answer.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
    }

    private void setCurrent(Playlist p) throws Exception {
        // `type` is the test subclass, and the static accessor is declared on its superclass, the
        // manager itself.
        Method m = type.getSuperclass().getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        m.setAccessible(true);
        // A null receiver is passed because the method is static.
        m.invoke(null, p);
    }

    private Playlist current() throws Exception {
        Method m = type.getSuperclass().getDeclaredMethod("getCurrentPlaylist");
        m.setAccessible(true);
        return (Playlist) m.invoke(null);
    }

    private Intent intent(String action, String filename) {
        return new Intent(prefix() + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expandIntent() {
        return intent("EXPAND", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio275711_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio275711_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio275711_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio275711_track_types);
    }

    private static void run(IntentService m, Intent intent) throws Exception {
        // onHandleIntent is protected. Calling it through reflection runs the work on the calling
        // thread, so it is done when run returns.
        Method h = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        h.setAccessible(true);
        h.invoke(m, intent);
    }

    private List<String> handle(IntentService m, Intent intent) throws Exception {
        run(m, intent);
        return broadcasts();
    }

    private List<String> broadcasts() {
        // The local broadcast manager delivers through a handler on the main looper, so `received`
        // stays empty until that looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> r = new ArrayList<>(received);
        received.clear();
        return r;
    }

    private String status() {
        // The manager keeps its last status in preferences named for the screen's manager.
        return ctx.getSharedPreferences("com.dalvito.ghalinewsongs." + screen + ".PlaylistManager", 0)
                .getString("STATUS", null);
    }

    /** The playlist a screen hands its manager before expanding: its key and details, no tracks. */
    private Playlist seed() {
        Playlist.Builder b = new Playlist.Builder(ctx);
        b.key = "k";
        b.title = "Mine";
        return b.build();
    }

    @Test
    public void saveThenLoadFreshStaleMissingAndUnreadable() throws Exception {
        IntentService m = Robolectric.buildService(type).create().get();
        // setUp cleared the current playlist, so saving fails with ERROR_SAVING.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), handle(m, intent("SAVE", "p.json")));
        Playlist saved = PlaylistTest.list("k", 3);
        saved.setCurrentIndex(1);
        // A current index and repeat mode other than the defaults show that both survive a save
        // and a load.
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setCurrent(saved);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(m, intent("SAVE", "p.json")));
        assertEquals("SAVED", status());

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(m, intent("LOAD", "p.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
        assertEquals("FRESH", status());
        Playlist loaded = current();
        // The list is read back from the file, so it is a new object with the same items, index
        // and repeat mode.
        assertNotSame(saved, loaded);
        assertEquals(PlaylistTest.urls(saved), PlaylistTest.urls(loaded));
        assertEquals(1, loaded.currentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        File file = new File(ctx.getFilesDir(), "p.json");
        // 2 × 86400000 ms is two days. Without the maximum age extra, a file that old is refused
        // as STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(m, intent("LOAD", "p.json")));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(m, intent("LOAD", "none.json")));
        try (OutputStream out = new FileOutputStream(file)) {
            // A lone "{" is not valid JSON, which gives ERROR_LOADING rather than NOT_FOUND.
            out.write("{".getBytes("UTF-8"));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(m, intent("LOAD", "p.json")));
    }

    @Test
    public void expandFetchesTheListOverHttpThenSavesAndAMissingListFails() throws Exception {
        // Released at once, so the server answers the fetch without waiting.
        answer.countDown();
        IntentService m = Robolectric.buildService(type).create().get();
        setCurrent(seed());
        // The playing service holds the screen's list, and takes the expanded one.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // The service holds a list with the seed's id "k". After expanding, it holds the manager's
        // new list itself.
        audio.get().setPlaylist(PlaylistTest.list("k", 1));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(m, expandIntent()));
        assertEquals("SAVED", status());
        Playlist p = current();
        assertSame(p, audio.get().getPlaylist());
        audio.destroy();
        String base = listUrl.substring(0, listUrl.lastIndexOf('/') + 1);
        // The track3.wav row became listUrl and was replaced by the two remote entries.
        // songs/one.mp3 resolves against the base and takes its EXTINF title. The untitled
        // absolute entry takes its last path part, two.mp3, as its title.
        assertEquals(Arrays.asList("track1.wav First Track ASSET", "track2.wav Second Track ASSET",
                base + "songs/one.mp3 Remote One URL", "http://other.invalid/two.mp3 two.mp3 URL",
                "http://radio.invalid/stream Live Radio LIVE"), PlaylistTest.urls(p));
        assertEquals("k", p.id);
        assertEquals("Mine", p.title);
        assertTrue(new File(ctx.getFilesDir(), "expanded.json").exists());

        // served() reads listUrl again, so the next expand asks for gone.m3u and gets 404.
        listUrl = base + "gone.m3u";
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), handle(m, expandIntent()));
    }

    @Test
    public void cancelCutsOffAFetchAndTheLoadsAfterIt() throws Exception {
        final IntentService m = Robolectric.buildService(type).create().get();
        setCurrent(seed());
        // The server holds the request until `answer` is released, which this test does not do
        // before cancelling. The expand therefore blocks on its own thread.
        Thread worker = new Thread(() -> {
            try {
                run(m, expandIntent());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // Cancel is sent only after the request has reached the server, so it cuts off a fetch in
        // progress.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // CANCEL goes through onStartCommand on this thread while the worker is still inside
        // onHandleIntent.
        m.onStartCommand(intent("CANCEL", null), 0, 1);
        worker.join(10000);
        // The cut-off fetch ends within 10 s even though `answer` is still closed.
        assertFalse(worker.isAlive());
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts());
        // A LOAD that follows the cancel is refused too, with CANCELLED_LOADING.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), handle(m, intent("LOAD", "p.json")));
    }
}
