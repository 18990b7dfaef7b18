package com.dalvito.ghalinewsongs;

import android.content.Context;

/**
 * Facts about the app for its screens.
 */
final class AppInfo {

    private AppInfo() {
    }

    /** The app has one theme, AppTheme. */
    static int getThemeIndex(Context context) {
        return 0;
    }

    /** The app's name, as its launcher shows it. */
    static String getName(Context context, int themeIndex) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
