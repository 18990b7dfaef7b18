package com.dalvito.ghalinewsongs;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.putCacheMap registered under FILENAME to that file in the
 * app's files dir. Answers SAVED, ERROR or CANCELLED, with FILENAME.
 */
public class AudioCacheSaver extends CacheFileService {

    public AudioCacheSaver() {
        super("com.dalvito.ghalinewsongs.AudioCacheSaver.broadcast.", true);
    }

    @Override
    String work(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            return "ERROR";
        }
        try {
            map.save(getFileStreamPath(filename));
            return "SAVED";
        }
        catch (IOException | JSONException e) {
            return "ERROR";
        }
    }
}
