package com.dalvito.ghalinewsongs;

import android.net.Uri;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The cache records of one cache file, by source URL. Downloads go to getDirectory(), under the
 * names makeFilename gives. The records are saved to and read from a file in the app's files dir
 * as JSON. Any thread may use a map.
 */
public class AudioCacheMap {

    /** Stands for "no map"; it is never filled. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told of each file the map deletes by itself.
     */
    public interface DeleteListener {
        void onFileDeleted(String sourceUrl, String path, boolean ok);
    }

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    DeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Takes in the records of another map, whose statuses and positions are the newer. Where both
     * name a file for a URL, the other map's file is kept, and this map's file, if it is another
     * one and exists, is deleted and reported to deleteListener.
     */
    public synchronized void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.entries()) {
            final String url = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = obtain(url);
            mine.status = theirs.status;
            mine.progress = theirs.progress;
            if (theirs.filePath.length() > 0) {
                final String path = getPath(url);
                if (mine.filePath.length() > 0 && !mine.filePath.equals(theirs.filePath) && new File(path).exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onComplete(boolean ok) {
                            if (deleteListener != null) {
                                deleteListener.onFileDeleted(url, path, ok);
                            }
                        }
                    }).execute(path);
                }
                mine.filePath = theirs.filePath;
                mine.pinned = theirs.pinned;
            }
        }
    }

    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    /**
     * The record itself, or an empty one when the URL has none.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the URL's download is whole in the cache.
     */
    public synchronized boolean isCached(String url) {
        return getItem(url).pinned;
    }

    public synchronized CacheItem.CacheStatus getStatus(String url) {
        return getItem(url).status;
    }

    /**
     * Makes a record when the URL has none. A change of status is reported to statusListener.
     */
    public synchronized void setStatus(String url, CacheItem.CacheStatus status) {
        CacheItem item = obtain(url);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        obtain(url).pinned = downloaded;
    }

    public synchronized void setProgress(String url, int progress) {
        obtain(url).progress = progress;
    }

    /**
     * The full path of the URL's file, or "" when its record names none.
     */
    public synchronized String getPath(String url) {
        String filePath = getItem(url).filePath;
        return filePath.length() > 0 ? new File(getDirectory(), filePath).getPath() : "";
    }

    /**
     * The directory of the downloads, audio_cache in the app's files dir.
     */
    public String getDirectory() {
        return new File(App.context.getFilesDir(), "audio_cache").getPath();
    }

    /**
     * Names the file a URL downloads to. A record that names a file keeps that name. Otherwise it is
     * the last segment of the URL's path, with characters other than letters, digits, dots, dashes
     * and underscores made underscores; a name another record has or a file in the directory
     * already has gets a number before its extension, so "song.mp3" becomes "song-1.mp3".
     */
    public synchronized String makeFilename(String url) {
        String filename = getItem(url).filePath;
        if (filename.length() == 0) {
            String segment = Uri.parse(url).getLastPathSegment();
            String name = segment == null ? "" : segment.replaceAll("[^A-Za-z0-9._-]", "_");
            if (name.length() == 0 || name.startsWith(".")) {
                name = "audio" + name;
            }
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String extension = dot > 0 ? name.substring(dot) : "";
            filename = name;
            for (int n = 1; isTaken(filename); n++) {
                filename = base + "-" + n + extension;
            }
        }
        return filename;
    }

    public synchronized void setFilename(String url, String filename) {
        obtain(url).filePath = filename;
    }

    /**
     * Writes the records to the file whole, as a JSON object by URL.
     */
    synchronized void save(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("pinned", item.pinned)
                    .put("filePath", item.filePath)
                    .put("status", item.status.name())
                    .put("progress", item.progress));
        }
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(json.toString().getBytes(UTF_8));
            atomicFile.finishWrite(out);
        }
        catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
    }

    /**
     * Reads a map that save wrote. It has no listeners.
     */
    static AudioCacheMap load(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject(new String(new AtomicFile(file).readFully(), UTF_8));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
            String url = urls.next();
            JSONObject record = json.getJSONObject(url);
            CacheItem item = map.obtain(url);
            item.pinned = record.getBoolean("pinned");
            item.filePath = record.getString("filePath");
            item.status = CacheItem.CacheStatus.valueOf(record.getString("status"));
            item.progress = record.getInt("progress");
        }
        return map;
    }

    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        return new ArrayList<>(items.entrySet());
    }

    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private boolean isTaken(String filename) {
        for (CacheItem item : items.values()) {
            if (filename.equals(item.filePath)) {
                return true;
            }
        }
        return new File(getDirectory(), filename).exists();
    }
}
