/*
 * Tests Playlist navigation at the ends of the list under each repeat mode, shuffle order,
 * matching and lookup, and building from packaged resources or from a fetched PLS list. The
 * helpers list and urls are also used by PlaylistManagerTest. list builds n URL items with
 * predictable urls and titles. urls renders each item as "url title source", so a whole list can
 * be compared in one assertion.
 */
package com.dalvito.ghalinewsongs;

import static com.dalvito.ghalinewsongs.Playlist.AdvanceReason.COMPLETED;
import static com.dalvito.ghalinewsongs.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Item i has url "u" + i and title "t" + i, so list("k", 3) holds u0, u1 and u2 under id "k"
     * with name "n".
     */
    static Playlist list(String id, int n) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            items.add(new AudioItem("u" + i, "t" + i, "", AudioItem.Source.URL));
        }
        return new Playlist(id, "n", items);
    }

    static List<String> urls(Playlist p) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            // For example, "u1 t1 URL".
            r.add(p.itemAt(i).url + " " + p.itemAt(i).title + " " + p.itemAt(i).source);
        }
        return r;
    }

    @Test
    public void nextAndPreviousAtTheEnds() {
        Playlist p = list("k", 3);
        // The first next on a new list lands on index 0. previous from index 0 fails without
        // repeat.
        assertTrue(p.next(MANUAL));
        assertEquals(0, p.currentIndex());
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        // At the last index without repeat, next fails for either reason and the index stays at 2.
        assertFalse(p.next(MANUAL));
        assertFalse(p.next(COMPLETED));
        assertEquals(2, p.currentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 2 when the track completes, but a manual next at the end still
        // fails.
        assertTrue(p.next(COMPLETED));
        assertEquals(2, p.currentIndex());
        assertFalse(p.next(MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: from 2 to 0 on completion, and from 0 back to 2 on previous.
        assertTrue(p.next(COMPLETED));
        assertEquals(0, p.currentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.currentIndex());
        // On an empty list, next has nothing to move to.
        assertFalse(list("k", 0).next(MANUAL));
    }

    @Test
    public void shuffleKeepsTheCurrentItemAndPlaysEveryOtherOnce() {
        Playlist p = list("k", 6);
        p.setCurrentIndex(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle keeps the current item, u4, in place.
        p.shuffle();
        assertEquals("u4", p.currentItem().url);
        Set<Integer> played = new HashSet<>(Arrays.asList(4));
        // Every next must give an index not seen before. Index 4 plus five others makes 6, so each
        // item plays exactly once before next returns false.
        while (p.next(MANUAL)) {
            assertTrue(played.add(p.currentIndex()));
        }
        assertEquals(6, played.size());
    }

    @Test
    public void matchesByIdAndFindsItems() {
        Playlist a = list("k", 3);
        // matches compares ids alone: a one-item list with id "k" matches a three-item one.
        assertTrue(a.matches(list("k", 1)));
        assertFalse(a.matches(list("other", 3)));
        assertFalse(a.matches(null));
        // isSame is false for a separate list even when its id and items are equal.
        assertFalse(a.isSame(list("k", 3)));
        assertEquals(1, a.indexOfUrl("u1"));
        assertEquals(-1, a.indexOfUrl("x"));
        // indexOfItem also compares the source, so the same url with ASSET is not found.
        assertEquals(2, a.indexOfItem(new AudioItem("u2", "", "", AudioItem.Source.URL)));
        assertEquals(-1, a.indexOfItem(new AudioItem("u2", "", "", AudioItem.Source.ASSET)));
    }

    @Test
    public void builtInListExpandsItsPackagedPlaylist() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.loadFromResources(ctx, R.array.Audio275711_track_types, R.array.Audio275711_track_files));
        Playlist p = new Playlist.Builder(ctx).withResources(ctx, R.array.Audio275711_track_files,
                R.array.Audio275711_track_titles, R.array.Audio275711_track_descriptions,
                R.array.Audio275711_track_types).build();
        // Each track file becomes one row, with its source taken from the track types array.
        assertEquals(Arrays.asList("track1.wav First Track ASSET", "track2.wav Second Track ASSET",
                "track3.wav Third Track ASSET", "http://radio.invalid/stream Live Radio LIVE"), urls(p));
        assertEquals("audio", p.folder);
    }

    @Test
    public void fetchedPlsResolvesAgainstItsAddressAndAMissingListFails() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a context. HttpServer answers 404 for any other path, as with
        // none.m3u.
        server.createContext("/radio/list.pls", exchange -> {
            byte[] body = "[playlist]\nFile1=a.mp3\nTitle1=Station A\nFile2=http://other.invalid/b?x=1\nNumberOfEntries=2\n"
                    .getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio/";
            Playlist p = new Playlist.Builder("k", "n").addTracks(new String[] {base + "list.pls"},
                    new String[] {"List"}, new String[] {"D"}, new String[] {"playlist"}).build();
            // a.mp3 resolves against the list's own folder. File2 has no Title2, so its title is
            // the part after the last slash, query included: "b?x=1".
            assertEquals(Arrays.asList(base + "a.mp3 Station A URL", "http://other.invalid/b?x=1 b?x=1 URL"), urls(p));
            // A list that cannot be fetched makes build return null.
            assertNull(new Playlist.Builder("k", "n").addTracks(new String[] {base + "none.m3u"},
                    new String[] {"List"}, new String[] {"D"}, new String[] {"playlist"}).build());
        } finally {
            server.stop(0);
        }
    }
}
