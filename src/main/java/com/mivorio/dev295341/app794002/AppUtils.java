package com.mivorio.dev295341.app794002;

import android.content.Context;

import java.util.Arrays;

/**
 * Looks screens up in the dashboard's arrays.
 */
public final class AppUtils {

    /**
     * The dashboard position of the class, -1 when the dashboard does not list it.
     */
    public static int getActivityIndex(Context context, String className) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    /**
     * The dashboard title at that position, the app name when there is none.
     */
    public static String getActivityName(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return (index >= 0 && index < titles.length) ? titles[index] : context.getString(R.string.app_name);
    }
}
