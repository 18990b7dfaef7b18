package com.dalvito.ghalinewsongs;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current track (-1 when there is none), the modes that choose
 * the next track, and what a screen and the playback service know about the list. Screens and
 * the playlist managers make playlists with {@link Builder}; {@link PlaylistLoader} saves them as
 * JSON and loads them back.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Where a playlist comes from: AUTOMATIC is one that a screen builds from its resources. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: a user asked for it, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The asset folder of the packaged tracks and packaged playlist files. */
    static final String ASSET_FOLDER = "audio";

    /** An entry of a .pls file: FileN=, TitleN= and the lines that only describe the file. */
    private static final Pattern PLS_LINE =
            Pattern.compile("(?i)(File|Title|Length|NumberOfEntries|Version)\\d*=(.*)");

    private static Random random;
    /**
     * The application, kept by {@link Builder#Builder(Context)}, so that a builder made on a
     * manager's worker thread without a context can still read the packaged playlist files.
     */
    private static Context appContext;

    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String category;
    public String folder;
    public String ownerName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The item positions in the order SHUFFLE plays them, the current item first. */
    private int[] order;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    /** Makes the random source that shuffling uses. */
    public static void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * @return Whether the track types name an entry that must be expanded (a playlist file), so
     * the list has to be loaded or expanded in the background instead of built at once.
     */
    public static boolean loadFromResources(Context ctx, int typesRes, int filesRes) {
        String[] types = ctx.getResources().getStringArray(typesRes);
        String[] files = ctx.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** @return The item at the index, or null for an invalid index. */
    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** A track can be played; a playlist file that is not expanded yet cannot. */
    public boolean isPlayable(int index) {
        return isValidIndex(index) && items.get(index).source != AudioItem.Source.PLAYLIST;
    }

    public String urlOf(int index) {
        AudioItem item = itemAt(index);
        return item == null ? null : item.url;
    }

    public int currentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves the playlist with no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /**
     * Moves to the next track in the play order (the list's order, or the shuffled one). A
     * finished track stays current under ONE_TRACK. At the end the list starts over only under
     * ALL_TRACKS.
     *
     * @return false when there is no next track; the current one is then left as it was.
     */
    public boolean next(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        return step(1);
    }

    /** Moves to the previous track, by the same rules as {@link #next}. */
    public boolean previous() {
        return step(-1);
    }

    private boolean step(int by) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && (order == null || order.length != n)) {
            shuffle();
        }
        int p = currentIndex == -1 ? (by > 0 ? 0 : n - 1) : (shuffled ? placeInOrder(currentIndex) : currentIndex) + by;
        if (p < 0 || p >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            p = (p + n) % n;
        }
        currentIndex = shuffled ? order[p] : p;
        return true;
    }

    private int placeInOrder(int index) {
        for (int p = 0; p < order.length; p++) {
            if (order[p] == index) {
                return p;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order. The current item stays current and comes first, so every
     * other track plays after it.
     */
    public void shuffle() {
        prepare();
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            positions.add(i);
        }
        Collections.shuffle(positions, random);
        if (currentIndex != -1) {
            positions.remove(Integer.valueOf(currentIndex));
            positions.add(0, currentIndex);
        }
        order = new int[positions.size()];
        for (int p = 0; p < order.length; p++) {
            order[p] = positions.get(p);
        }
    }

    /** The same playlist, maybe another copy of it: the same id. */
    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** This very object. */
    public boolean sameAs(Object other) {
        return this == other;
    }

    public boolean isSame(Playlist other) {
        return sameAs(other);
    }

    /** @return The position of the same track (see {@link AudioItem#sameAs}), or -1. */
    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).sameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** @return The position of the first track with this address, or -1. */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * Makes a playlist. A screen uses {@link #Builder(Context)}, sets the key, modes and owner and
     * adds its resource arrays with {@link #withResources}. A playlist manager uses
     * {@link #Builder(String, String)} and {@link #addTracks} on its worker thread: that replaces
     * each playlist file entry by the tracks it names, reading packaged files from the assets
     * and others over HTTP, and can be cancelled from another thread.
     */
    public static class Builder {
        public String key;
        public String name;
        public String title;
        public String author;
        public String description;
        public String category;
        public String ownerName;
        public String folder = ASSET_FOLDER;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;

        public Builder(Context ctx) {
            appContext = ctx.getApplicationContext();
        }

        public Builder(String id, String name) {
            this.key = id;
            this.name = name;
        }

        /** Adds the tracks of the four resource arrays, as {@link #addTracks} does. */
        public Builder withResources(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = ctx.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds one track per file, of the kind its type names, and expands each playlist file
         * entry into the tracks it lists. A list that cannot be read makes {@link #build} return
         * null.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Source kind = AudioItem.Source.fromType(entry(types, i));
                    if (kind == AudioItem.Source.PLAYLIST) {
                        expand(files[i], entry(descriptions, i));
                    } else {
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), kind));
                    }
                }
                if (!isCancelled()) {
                    state = PlaylistLoader.LoaderState.FINISHED;
                }
            } catch (IOException | RuntimeException e) {
                // A connection that cancel cuts off can fail with either kind.
                e.printStackTrace();
                if (!isCancelled()) {
                    state = PlaylistLoader.LoaderState.FAILED;
                }
            }
            return this;
        }

        private static String entry(String[] values, int i) {
            return i < values.length ? values[i] : "";
        }

        /**
         * Reads an .m3u or .pls file and adds its tracks. A packaged file's relative entries are
         * assets beside it; a fetched file's entries are addresses resolved against its own.
         */
        private void expand(String file, String description) throws IOException {
            boolean remote = file.contains("://");
            InputStream in;
            if (remote) {
                connection = (HttpURLConnection) new URL(file).openConnection();
                in = connection.getInputStream();
            } else {
                in = appContext.getAssets().open(folder + "/" + file);
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String title = null;
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    line = line.trim();
                    Matcher pls = PLS_LINE.matcher(line);
                    if (line.startsWith("#EXTINF:")) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                        continue;
                    } else if (pls.matches()) {
                        // A .pls title follows the file it names.
                        if ("Title".equalsIgnoreCase(pls.group(1)) && !items.isEmpty()) {
                            items.get(items.size() - 1).title = pls.group(2).trim();
                        }
                        if (!"File".equalsIgnoreCase(pls.group(1))) {
                            continue;
                        }
                        line = pls.group(2).trim();
                    } else if (line.isEmpty() || line.startsWith("#") || line.startsWith("[")) {
                        continue;
                    }
                    if (title == null || title.isEmpty()) {
                        title = line.substring(line.lastIndexOf('/') + 1);
                    }
                    if (remote) {
                        items.add(new AudioItem(new URL(new URL(file), line).toString(), title, description,
                                AudioItem.Source.URL));
                    } else if (line.contains("://")) {
                        items.add(new AudioItem(line, title, description, AudioItem.Source.URL));
                    } else {
                        items.add(new AudioItem(file.substring(0, file.lastIndexOf('/') + 1) + line, title,
                                description, AudioItem.Source.ASSET));
                    }
                    title = null;
                }
            } finally {
                in.close();
                connection = null;
            }
        }

        /** Stops the expansion; a list being fetched is cut off at once. */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        /** @return The playlist, or null when a playlist file could not be read. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist p = new Playlist(key, name, new ArrayList<>(items));
            p.title = title;
            p.author = author;
            p.description = description;
            p.category = category;
            p.folder = folder;
            p.ownerName = ownerName;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            return p;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files directory, or loads one from there together
     * with the file's time. Its state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** The loaded file's time, in milliseconds since the epoch. */
        public long lastModified;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException When there is no such file.
         * @throws IOException When it cannot be read or holds no playlist.
         */
        public void load(Context ctx, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            File file = new File(ctx.getFilesDir(), filename);
            try (InputStream in = new FileInputStream(file)) {
                Playlist p = fromJson(readAll(in));
                if (!isCancelled()) {
                    playlist = p;
                    lastModified = file.lastModified();
                    state = LoaderState.FINISHED;
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public Playlist getPlaylist(Context ctx) {
            return playlist;
        }

        public void save(Context ctx, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), filename))) {
                out.write(toJson(playlist).getBytes("UTF-8"));
                state = LoaderState.FINISHED;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        private static String toJson(Playlist p) throws IOException {
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : p.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("source", item.source.name()));
                }
                return new JSONObject().put("id", p.id).put("name", p.name).put("title", p.title)
                        .put("author", p.author).put("description", p.description).put("category", p.category)
                        .put("folder", p.folder).put("ownerName", p.ownerName)
                        .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                        .put("source", p.source.name()).put("currentIndex", p.currentIndex)
                        .put("tracks", tracks).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static Playlist fromJson(String text) throws IOException {
            try {
                JSONObject o = new JSONObject(text);
                JSONArray tracks = o.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(t, "url"), string(t, "title"), string(t, "description"),
                            AudioItem.Source.valueOf(t.getString("source")));
                    item.album = string(t, "album");
                    item.artist = string(t, "artist");
                    item.year = string(t, "year");
                    items.add(item);
                }
                Playlist p = new Playlist(string(o, "id"), string(o, "name"), items);
                p.title = string(o, "title");
                p.author = string(o, "author");
                p.description = string(o, "description");
                p.category = string(o, "category");
                p.folder = string(o, "folder");
                p.ownerName = string(o, "ownerName");
                p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                p.source = PlaylistSource.valueOf(o.getString("source"));
                p.setCurrentIndex(o.getInt("currentIndex"));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** A missing value is null, as it was before saving. */
        private static String string(JSONObject o, String key) {
            return o.isNull(key) ? null : o.optString(key);
        }
    }
}
