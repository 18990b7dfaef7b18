package com.dalvito.ghalinewsongs;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records that the file at PATH holds the download of KEY in the cache file
 * AUDIO_CACHE_FILENAME, which is not the one AudioCacheService has selected. The map registered
 * under that name is used, or else the file is read (or a new map made) and registered. The file is
 * then saved. Answers SAVED, ERROR or CANCELLED with the start intent's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT and the rest).
 */
public class AudioCacheUpdater extends CacheFileService {

    public AudioCacheUpdater() {
        super("com.dalvito.ghalinewsongs.AudioCacheUpdater.broadcast.", true);
    }

    @Override
    String work(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        File file = getFileStreamPath(filename);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
                AudioCacheService.putCacheMap(filename, map);
            }
            map.setFilename(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(file);
            return "SAVED";
        }
        catch (IOException | JSONException e) {
            return "ERROR";
        }
    }
}
