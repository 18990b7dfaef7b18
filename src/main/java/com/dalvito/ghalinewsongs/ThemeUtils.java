package com.dalvito.ghalinewsongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the app's themes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The style or resource that a theme attribute points at, or 0 when it is unset. */
    static int getThemeRef(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** The context's theme with the given style applied over it. */
    static Resources.Theme resolveTheme(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleId, true);
        return theme;
    }

    /** The colour of the icons drawn with the theme: its primary text colour. */
    static int getIconColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** The colour of activated controls in the theme, or the given colour when it has none. */
    static int getActiveColor(Resources.Theme theme, int defaultColor) {
        return getColor(theme, R.attr.colorControlActivated, defaultColor);
    }

    static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
