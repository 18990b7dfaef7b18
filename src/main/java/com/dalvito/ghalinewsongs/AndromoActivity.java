package com.dalvito.ghalinewsongs;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the content through the {@link #setContentView()}
 * hook and makes the toolbar the action bar; onPostCreate hands its colours to
 * {@link #onToolbarSwatchReady(int, int)}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * Once the subclass has built its views, hands it the toolbar's colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            // The toolbar's background colour, or white when it has none, and the icon colour
            // of the toolbar theme.
            Drawable background = toolbar.getBackground();
            int color = background instanceof ColorDrawable
                    ? ((ColorDrawable) background).getColor() : Color.WHITE;
            int resId = ThemeUtils.getThemeRef(this, R.attr.toolbar_theme);
            int iconColor = resId != 0
                    ? ThemeUtils.getIconColor(ThemeUtils.resolveTheme(this, resId)) : Color.WHITE;
            onToolbarSwatchReady(color, iconColor);
        }
    }

    /**
     * Called with the toolbar's colour and its icon colour once the toolbar is set up.
     */
    protected void onToolbarSwatchReady(int color, int iconColor) {
    }

    /**
     * Called when the ads of the screen are to be loaded after a delay.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends the subclass's options menu: the menu is shown when it has items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        return super.onCreateOptionsMenu(menu) || menu.hasVisibleItems();
    }

    /**
     * Tells whether a screen has a parent to go up to: one of the classes of its
     * getParentClassNamesArray is an activity of this app.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String style) {
            PackageManager pm = activity.getPackageManager();
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    pm.getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
            return false;
        }
    }
}
