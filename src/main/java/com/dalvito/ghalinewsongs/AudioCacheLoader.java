package com.dalvito.ghalinewsongs;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files dir and hands the map over through
 * AudioCacheService.putCacheMap. Answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, with FILENAME
 * and MERGE_AND_DELETE as sent.
 */
public class AudioCacheLoader extends CacheFileService {

    public AudioCacheLoader() {
        super("com.dalvito.ghalinewsongs.AudioCacheLoader.broadcast.", false);
    }

    @Override
    String work(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            return "FILE_NOT_FOUND";
        }
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(file));
            return "LOADED";
        }
        catch (IOException | JSONException e) {
            return "ERROR";
        }
    }
}
