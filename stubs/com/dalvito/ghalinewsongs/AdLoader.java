package com.dalvito.ghalinewsongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that fills a screen's ad layout. No ad service can be had here, so
 * it loads and shows no ad; the layout stays empty and the screen runs as it would without ads.
 */
final class AdLoader {

    private AdLoader() {
    }

    static void load(Activity activity, LinearLayout layout) {
    }

    static void reload() {
    }
}
