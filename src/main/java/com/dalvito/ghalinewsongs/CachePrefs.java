package com.dalvito.ghalinewsongs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The download cache settings, kept in the app's shared preferences. Both are on unless set off.
 */
final class CachePrefs {

    private CachePrefs() {
    }

    /** Whether downloaded files may be played from the cache. */
    static boolean isCacheEnabled() {
        return prefs().getBoolean("cache_enabled", true);
    }

    /** Whether tracks left queued for download are queued again. */
    static boolean isAutoDownloadEnabled() {
        return prefs().getBoolean("auto_download", true);
    }

    private static SharedPreferences prefs() {
        return App.context.getSharedPreferences("CachePrefs", Context.MODE_PRIVATE);
    }
}
