package com.mivorio.dev295341.app794002;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: sets the content view and the toolbar, handles Up and reports the screen to analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    protected boolean useTransitions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onActivityCreate(this);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // There is no header image to take a palette from: keep the backgrounds, take the text colour from the theme.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.onActivityStart(this, getActivityTypeForAnalytics() + " (" + getActivityTitleForAnalytics() + ")");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdLoader.onActivityStop(this);
        Analytics.onActivityStop(this);
    }

    protected void setToolbarTitle(int resId) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(resId);
        }
    }

    /**
     * Callback of a deferred ad load.
     */
    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * Tints the menu icons with the toolbar's control colour, so they stay readable on it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons && toolbar != null) {
            TypedArray a = toolbar.getContext().obtainStyledAttributes(new int[] { R.attr.colorControlNormal });
            int color = a.getColor(0, Color.BLACK);
            a.recycle();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    icon = DrawableCompat.wrap(icon).mutate();
                    DrawableCompat.setTint(icon, color);
                    item.setIcon(icon);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Top-level screens return to the dashboard; detail screens go back to the screen that opened them.
            if (!isDetailActivity()) {
                startActivity(Dashboard_000.createIntent(this));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A screen can go Up when it is a detail screen or the dashboard lists it.
     */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String styleName) {
            return activity.isDetailActivity()
                    || Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }
}
