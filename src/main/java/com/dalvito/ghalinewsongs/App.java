package com.dalvito.ghalinewsongs;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps its context for the cache helpers whose calls take none: CachePrefs,
 * NetworkState and AudioCacheMap.
 */
public class App extends Application {

    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
