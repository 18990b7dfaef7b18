/*
 * Tests the three info tasks. Each task's background work is run and waited for, and then the main
 * looper is idled so the listener's calls land in `calls` in order. For the remote task, a local
 * HttpServer answers the page paths a test lists and gives 404 for any other path. A test passes a
 * single status page, and the assertions check that the task still builds its result from that
 * page. Error cases go through RemoteInfoTask.Callback, which receives the stream URL and a code
 * instead of a message.
 */
package com.dalvito.ghalinewsongs;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest {

    /** What the listener was told, in order: "ready", the result, or "error", the message. */
    private final List<Object> calls = new ArrayList<>();

    private final InfoTask.Listener listener = new InfoTask.Listener() {
        @Override
        public void onInfoReady(Object result) {
            calls.add("ready");
            calls.add(result);
        }

        @Override
        public void onInfoError(String error) {
            calls.add("error");
            calls.add(error);
        }
    };

    /** Runs the task's background work, then the main looper, where the listener is called. */
    private static <P> void run(InfoTask<P> task, P source) throws Exception {
        // get blocks until the background work is over. The listener is called from the main
        // looper, so `calls` stays empty until that looper is idled after it.
        task.execute(source);
        task.get();
        shadowOf(getMainLooper()).idle();
    }

    /** Fetches the status of a stream on a local server that serves each page path, body pair. */
    private void fetchStatus(InfoTask.Listener to, String... pages) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort() when the stream URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            byte[] body = new byte[0];
            int status = 404;
            // Pages alternate path and body, so `"/7.html", "<html>..."` puts the path at index 0
            // and its body at index 1. If a path is listed twice, the later body wins.
            for (int i = 0; i < pages.length; i += 2) {
                if (pages[i].equals(path)) {
                    body = pages[i + 1].getBytes(UTF_8);
                    status = 200;
                }
            }
            // For HttpServer, -1 means no body at all, while 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // Every stream URL ends in /live. The task asks the same host and port for its status
            // pages, and the Icecast case picks the mount whose listenurl ends the same way.
            run(new RemoteInfoTask(to), "http://127.0.0.1:" + server.getAddress().getPort() + "/live");
        } finally {
            // Stopping in finally frees the port even when the run throws.
            server.stop(0);
        }
    }

    private void assertStatus(String title, int status, int current, int unique, int peak, int max,
            int bitrate) {
        assertEquals("ready", calls.get(0));
        ShoutcastMetadata info = (ShoutcastMetadata) calls.get(1);
        assertEquals(title, info.getTitle());
        // Comparing one list of all six numbers puts the whole mismatch into a single failure
        // message. The order follows the parameters.
        assertEquals(List.of(status, current, unique, peak, max, bitrate), List.of(info.status,
                info.currentListeners, info.uniqueListeners, info.peakListeners, info.maxListeners,
                info.bitrate));
        // Clearing lets the next fetch's calls start again at index 0.
        calls.clear();
    }

    @Test
    public void remoteInfoReadsEachKindOfStatusPage() throws Exception {
        fetchStatus(listener, "/7.html",
                "<html><head></head><body>12,1,40,100,9,128,Artist - Song, Live</body></html>");
        // The 7.html fields are current, status, peak, max, unique, bitrate, then the title:
        // 12,1,40,100,9,128 gives current 12, status 1, peak 40, max 100, unique 9 and bitrate
        // 128. The title keeps its own comma, so it is everything after the sixth comma.
        assertStatus("Artist - Song, Live", 1, 12, 9, 40, 100, 128);

        fetchStatus(listener, "/stats?sid=1", "<?xml version=\"1.0\"?><SHOUTCASTSERVER>"
                + "<CURRENTLISTENERS>3</CURRENTLISTENERS><PEAKLISTENERS>5</PEAKLISTENERS>"
                + "<MAXLISTENERS>50</MAXLISTENERS><UNIQUELISTENERS>2</UNIQUELISTENERS>"
                + "<STREAMSTATUS>1</STREAMSTATUS><BITRATE>64</BITRATE><SONGTITLE>Tune</SONGTITLE>"
                + "</SHOUTCASTSERVER>");
        assertStatus("Tune", 1, 3, 2, 5, 50, 64);

        // Of several Icecast mounts, the stream's own.
        fetchStatus(listener, "/status-json.xsl", "{\"icestats\":{\"source\":["
                + "{\"listenurl\":\"http://h:8000/other\",\"listeners\":7,\"title\":\"No\"},"
                + "{\"listenurl\":\"http://h:8000/live\",\"listeners\":4,\"listener_peak\":6,"
                + "\"bitrate\":192,\"title\":\"Yes\"}]}}");
        // This Icecast source gives no unique or max count, so both come out 0. Status is still 1
        // without any status field.
        assertStatus("Yes", 1, 4, 0, 6, 0, 192);
    }

    @Test
    public void remoteInfoErrorsCarryTheCodeTheScreenKeeps() throws Exception {
        // A 7.html page without the comma list is reported through onInfoError.
        fetchStatus(listener, "/7.html", "<html><body>It works!</body></html>");
        assertEquals("error", calls.get(0));

        List<Object> codes = new ArrayList<>();
        RemoteInfoTask.Callback callback = new RemoteInfoTask.Callback() {
            @Override
            public void onTrackInfoLoaded(ShoutcastMetadata info) {
                codes.add(info);
            }

            @Override
            public void onLoadError(String url, int code) {
                codes.add(url);
                codes.add(code);
            }
        };
        // An HTML body in place of the JSON page is not taken as statistics. The callback gets the
        // stream URL and NO_STATS.
        fetchStatus(callback, "/status-json.xsl", "<html><body>a,b,c,d,e,f,g</body></html>");
        assertTrue(((String) codes.get(0)).endsWith("/live"));
        assertEquals(RemoteInfoTask.NO_STATS, codes.get(1));

        // A server that does not answer is not kept as a bad page.
        codes.clear();
        // Creating the server binds a free port and stopping it at once leaves nothing listening
        // there, so the connection fails.
        HttpServer closed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String gone = "http://127.0.0.1:" + closed.getAddress().getPort() + "/live";
        closed.stop(0);
        run(new RemoteInfoTask(callback), gone);
        // An unreachable server gives NOT_REACHED, kept apart from NO_STATS.
        assertEquals(List.of(gone, RemoteInfoTask.NOT_REACHED), codes);
    }

    @Test
    public void assetInfoReadsThePackagedTracksTags() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("audio/track1.wav");
        // The metadata is keyed by the same descriptor, offset and length that the task reads, so
        // the shadow retriever finds it.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "One");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Band");
        run(new AssetInfoTask(listener), fd);
        AudioItem tags = (AudioItem) calls.get(1);
        assertEquals(List.of("One", "Band"), List.of(tags.title, tags.artist));
        // No album was added, so album stays null.
        assertNull(tags.album);
    }

    @Test
    public void fileInfoGivesTheTagsOrNullToATrackInfoCallback() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.mp3", METADATA_KEY_TITLE, "A");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"),
                new IllegalArgumentException("unreadable"));
        List<AudioItem> results = new ArrayList<>();
        // A TrackInfoCallback takes a single AudioItem, or null.
        TrackInfoCallback callback = results::add;
        run(new FileInfoTask(callback), "/sdcard/a.mp3");
        run(new FileInfoTask(callback), "/sdcard/bad.mp3");
        assertEquals("A", results.get(0).title);
        // A file that throws gives a null item rather than an error. A size of 2 shows that each
        // run called back exactly once.
        assertNull(results.get(1));
        assertEquals(2, results.size());
    }
}
