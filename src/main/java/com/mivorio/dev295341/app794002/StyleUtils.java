/*
 * Reads an activity's declared theme from the package manager and builds a Theme from it, falling
 * back to the context's theme. resolveResourceId turns a theme attribute into a resource id, 0
 * when unresolved.
 */
package com.mivorio.dev295341.app794002;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

public final class StyleUtils {

    /**
     * The theme the named activity starts with; the context's theme for a class that is no activity.
     */
    public static Resources.Theme themeFor(Context context, String className) {
        try {
            int res = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
            // A theme resource of 0 means the activity declares no theme of its own, so the
            // context's theme is used instead.
            if (res != 0) {
                Resources.Theme theme = context.getResources().newTheme();
                theme.applyStyle(res, true);
                return theme;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not an activity
        }
        return context.getTheme();
    }

    public static int resolveResourceId(Resources.Theme theme, int attr) {
        TypedValue v = new TypedValue();
        return theme.resolveAttribute(attr, v, true) ? v.resourceId : 0;
    }
}
