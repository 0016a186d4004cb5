package com.mivorio.dev295341.app794002;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * The tint of the episode controls when the toolbar has no swatch: the primary text colour of the toolbar theme.
 */
public final class ThemeUtils {

    /** The resource an attribute of the context's theme names, 0 when none. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        return context.getTheme().resolveAttribute(attr, typedValue, true) ? typedValue.resourceId : 0;
    }

    /** android:textColorPrimary of a style, white when it has none. */
    public static int getTextColor(Context context, int styleResId) {
        TypedArray a = new ContextThemeWrapper(context, styleResId)
                .obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, 0xFFFFFFFF);
        a.recycle();
        return color;
    }

    public static int getControlColor(int textColor) {
        return (textColor & 0x00FFFFFF) | 0xDF000000;
    }
}
