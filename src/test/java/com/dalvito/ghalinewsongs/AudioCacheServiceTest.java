/*
 * Runs AudioCacheService and the services it starts against a small HTTP server on the loopback
 * address, with Robolectric standing in for the system. Started-service intents pile up in the
 * shadow application until runUntil delivers them through start, which keeps one controller per
 * service class and records AudioService intents as autoplays instead of starting them. Local
 * broadcasts from the cache land in broadcasts for count to tally. newProcess destroys every
 * service and drops the in-memory cache maps, so a later start sees only what was written to
 * files.
 */
package com.dalvito.ghalinewsongs;

import static com.dalvito.ghalinewsongs.CacheItem.CacheStatus.CANCELLED;
import static com.dalvito.ghalinewsongs.CacheItem.CacheStatus.DOWNLOADED;
import static com.dalvito.ghalinewsongs.CacheItem.CacheStatus.DOWNLOADING;
import static com.dalvito.ghalinewsongs.CacheItem.CacheStatus.ERROR;
import static com.dalvito.ghalinewsongs.CacheItem.CacheStatus.QUEUED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes joined with the action, broadcast and extra names the service is driven by and
     * answers with.
     */
    private static final String ACTION = "com.dalvito.ghalinewsongs.AudioCache.action.";
    private static final String BROADCAST = "com.dalvito.ghalinewsongs.AudioCache.broadcast.";
    private static final String EXTRA = "com.dalvito.ghalinewsongs.extra.";
    /**
     * Two bodies with different sizes and fill bytes, so each cached file can be matched to the
     * URL it came from.
     */
    private static final byte[] ONE = new byte[100000];
    private static final byte[] TWO = new byte[30000];

    static {
        Arrays.fill(ONE, (byte) 1);
        Arrays.fill(TWO, (byte) 2);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Server handler threads add to this while the test thread reads it, hence the copy-on-write
     * list.
     */
    private final List<String> accepts = new CopyOnWriteArrayList<>();
    /**
     * Local broadcasts arrive on the main looper, which only the test thread idles, so a plain
     * list is enough.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Intent> autoplayed = new ArrayList<>();
    /**
     * One controller per service class, so a second start of the same class reaches the same
     * instance, as on a device.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    /**
     * Each delivered command gets the next start id, beginning at 1.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the one actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool keeps the slow handler from holding up the other responses.
        server.setExecutor(pool);
        serve("/a/one.mp3", "audio/mpeg", 200, ONE);
        // Same last path segment as /a/one.mp3 but a different body, so the cache must keep the
        // two apart.
        serve("/b/one.mp3", "audio/mpeg", 200, TWO);
        // A 200 answer that is not audio, so the download has to be refused by its content type.
        serve("/page.mp3", "text/html; charset=utf-8", 200, "<html></html>".getBytes());
        serve("/gone.mp3", "audio/mpeg", 404, new byte[1]);
        // Sends 1 KiB every 10 ms, so the download is still running when it is cancelled.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is 1 MiB, the 1024 writes of 1 KiB below, so at 10 ms each the
            // full body would take about ten seconds.
            exchange.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1024; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(10);
                }
            }
            catch (Exception ignored) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent's categories must all be in the filter for it to match, so the default
        // category is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Services are destroyed first so none of them broadcasts to an unregistered receiver or
        // reaches a stopped server.
        newProcess();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        pool.shutdownNow();
    }

    @Test
    public void downloadsByIntentIntoTheCacheThenAnswersFromItAndDeletes() throws Exception {
        final String one = base + "/a/one.mp3";
        final String two = base + "/b/one.mp3";
        // The second start reaches this same instance, so both downloads run in one service.
        final AudioCacheService service = start(download(one, 1));
        start(download(two, 2));
        // The screen binds meanwhile and selects its file, which does not exist yet.
        service.selectFile("audio_cache.dat");
        // Also waits until no started intent is left pending, so the counts read below are final.
        runUntil(() -> service.getCacheItem(one).status == DOWNLOADED
                && service.getCacheItem(two).status == DOWNLOADED && autoplayed.size() == 2
                && shadowOf(app).peekNextStartedService() == null);

        File a = new File(service.getCachePath(one));
        File b = new File(service.getCachePath(two));
        File dir = new File(app.getFilesDir(), "audio_cache");
        // Both files sit in files/audio_cache even though both URLs end in one.mp3.
        assertEquals(Arrays.asList(dir, dir), Arrays.asList(a.getParentFile(), b.getParentFile()));
        assertArrayEquals(ONE, Files.readAllBytes(a.toPath()));
        assertArrayEquals(TWO, Files.readAllBytes(b.toPath()));
        assertEquals(a.getPath(), service.getCachedFilePath(service.getCacheItem(one).filePath));
        assertEquals(Arrays.asList("audio/*", "audio/*"), accepts);
        // The two downloads finish in either order, so the indices 1 and 2 are checked by their
        // sum of 3.
        assertEquals(3, autoplayed.get(0).getIntExtra(EXTRA + "TRACK_INDEX", 0)
                + autoplayed.get(1).getIntExtra(EXTRA + "TRACK_INDEX", 0));

        // A cached URL is answered straight away: no request is made and no other service is
        // started.
        start(download(one, 3));
        assertNull(shadowOf(app).peekNextStartedService());
        runUntil(() -> count("ALREADY_IN_CACHE") == 1);
        // Nothing is downloading, so the service is out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Deleting by URL removes that track's file and record and leaves the other track's file
        // alone.
        start(new Intent(ACTION + "DELETE", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", one));
        runUntil(() -> count("DELETED") == 1);
        assertFalse(a.exists());
        assertFalse(service.isCached(one));
        assertTrue(b.exists());
    }

    @Test
    public void refusedAndFailedDownloadsEndInErrorAndACancelledOneLeavesNoFile() throws Exception {
        final String page = base + "/page.mp3";
        final String gone = base + "/gone.mp3";
        final String slow = base + "/slow.mp3";
        // Track 0 makes AUTOPLAY false, so no play intent should follow.
        final AudioCacheService service = start(download(page, 0));
        // The bound instance is driven directly here, as the screen does once connected.
        service.queueDownload(gone);
        service.queueDownload(slow);
        // The first two fail while the slow one is still receiving.
        runUntil(() -> service.getCacheItem(page).status == ERROR && service.getCacheItem(gone).status == ERROR
                && service.getCacheItem(slow).status == DOWNLOADING);
        List<String> messages = new ArrayList<>();
        // The only broadcasts so far are the two errors, whose FILE extra carries the content type
        // or the status code.
        for (Intent intent : broadcasts) {
            messages.add(intent.getStringExtra(EXTRA + "FILE"));
        }
        assertEquals(2, messages.size());
        assertTrue(messages.toString(), messages.toString().contains("text/html") && messages.toString().contains("404"));
        assertTrue(autoplayed.isEmpty());

        // Cancelling mid-transfer must also delete the partial file, so the cache folder ends up
        // empty.
        service.cancelDownload(slow);
        runUntil(() -> service.getCacheItem(slow).status == CANCELLED);
        assertArrayEquals(new String[0], new File(app.getFilesDir(), "audio_cache").list());
    }

    @Test
    public void savedRecordsComeBackInANewServiceAndAnotherFileIsMergedAndRetired() throws Exception {
        final String one = base + "/a/one.mp3";
        final String two = base + "/b/one.mp3";
        AudioCacheService old = start(new Intent(ACTION + "START", null, app, AudioCacheService.class));
        // These records live only in memory until SAVE_CACHE writes them out.
        old.setItemStatus(one, DOWNLOADED);
        old.setItemFlag(one, true);
        old.setCacheProgress(one, 42000);
        // FILENAME saves under the older file name, which is merged back in below.
        start(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "Audio275711_cache.dat"));
        runUntil(() -> count("SAVED") == 1);
        // The save runs in AudioCacheSaver, which is put in the foreground while it works.
        assertNotNull(shadowOf(running.get(AudioCacheSaver.class).get()).getLastForegroundNotification());
        // After this only the saved file holds the record for one.
        newProcess();

        // As the screen's cache connection does on binding.
        final AudioCacheService service = start(new Intent(ACTION + "START", null, app, AudioCacheService.class));
        service.selectFile("audio_cache.dat");
        service.setItemStatus(two, QUEUED);
        // Merges the older file into the selected one and deletes it once read, which is what the
        // wait below checks.
        service.loadIfNotCached("Audio275711_cache.dat");
        final File oldFile = app.getFileStreamPath("Audio275711_cache.dat");
        runUntil(() -> service.isCached(one) && !oldFile.exists());
        // The progress value saved before survives the merge.
        assertEquals(42000, service.getCacheItem(one).progress);
        // With the older file gone, a second call starts nothing.
        service.loadIfNotCached("Audio275711_cache.dat");
        assertNull(shadowOf(app).peekNextStartedService());

        // Without FILENAME the save goes to the selected file, which the next process reads back.
        start(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class));
        runUntil(() -> count("SAVED") == 2);
        newProcess();
        final AudioCacheService next = start(new Intent(ACTION + "START", null, app, AudioCacheService.class));
        next.selectFile("audio_cache.dat");
        start(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class));
        // broadcasts is not cleared between processes, so two LOADED means one from the merge and
        // one from LOAD_CACHE.
        runUntil(() -> next.isCached(one) && count("LOADED") == 2);
        assertEquals(42000, next.getCacheItem(one).progress);
        // The QUEUED status set before the save comes back as it was.
        assertEquals(QUEUED, next.getCacheItem(two).status);
    }

    @Test
    public void downloadForAFileNoLongerSelectedIsRecordedInThatFile() throws Exception {
        final String one = base + "/a/one.mp3";
        AudioCacheService service = start(new Intent(ACTION + "START", null, app, AudioCacheService.class));
        // x.dat is selected when the download is queued and y.dat by the time it finishes.
        service.selectFile("x.dat");
        service.queueDownload(one);
        service.selectFile("y.dat");
        runUntil(() -> count("DOWNLOADED") == 1);
        // The selected file gets no record of it.
        assertFalse(service.hasItem(one));
        // The finished download is written into x.dat on disk, read back here through
        // AudioCacheMap.
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("x.dat")).isCached(one));
        // That write is done by AudioCacheUpdater, which goes into the foreground for it.
        assertNotNull(shadowOf(running.get(AudioCacheUpdater.class).get()).getLastForegroundNotification());
    }

    private void serve(String path, final String type, final int code, final byte[] body) {
        server.createContext(path, exchange -> {
            // Records the Accept header of every request, on the server's threads.
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", type);
            // The declared length is the body's length, so the 404 sends its one byte.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** The DOWNLOAD intent the screen sends when it is not bound, with its play intent. */
    private Intent download(String url, int track) {
        // The play intent is aimed at AudioService by class name, which start records rather than
        // starts.
        Intent play = new Intent("com.dalvito.ghalinewsongs.audio.action.PLAY")
                .setClassName(app, "com.dalvito.ghalinewsongs.AudioService")
                .putExtra(EXTRA + "TRACK_INDEX", track);
        return new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", track > 0)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, track, play, PendingIntent.FLAG_IMMUTABLE));
    }

    /** Delivers a started service's intent as the system would, to one instance of its class. */
    @SuppressWarnings("unchecked")
    private <T extends Service> T start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        // Autoplay intents are only recorded, so the cache tests never start playback.
        if (name.endsWith(".AudioService")) {
            autoplayed.add(intent);
            return null;
        }
        Class<T> type = (Class<T>) Class.forName(name);
        ServiceController<T> controller = (ServiceController<T>) running.get(type);
        // The first intent for a class builds and creates its service; later ones reuse it.
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            running.put(type, controller);
        }
        return controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    /** Runs the started services and the main thread until done holds. */
    private void runUntil(BooleanSupplier done) throws Exception {
        // Gives up after 20 seconds so a hung download fails the test instead of stalling it.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each turn delivers one pending started service; when none is waiting it sleeps 5 ms
            // and idles the main looper so posted work and local broadcasts run.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                start(intent);
            }
            else {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private int count(String name) {
        int n = 0;
        for (Intent intent : broadcasts) {
            n += intent.getAction().equals(BROADCAST + name) ? 1 : 0;
        }
        return n;
    }

    /** Ends the services and drops what only lived in memory, as the end of the process would. */
    private void newProcess() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        // Intents still queued are discarded, not delivered, while the main looper is idled, so
        // nothing carries over into the next process.
        while (shadowOf(app).getNextStartedService() != null) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Clears the in-memory maps for both file names the tests use.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio275711_cache.dat", null);
    }
}
