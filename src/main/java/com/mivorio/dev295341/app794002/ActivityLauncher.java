package com.mivorio.dev295341.app794002;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Starts a screen: as the runnable handed to the ad loader, or from the dashboard by class name.
 */
public class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }

    /**
     * Opens the activity of that class with the shared-element transition, or runs the intent of a plain class.
     */
    public static void launch(Activity activity, String className, String title, Pair[] sharedElements) {
        try {
            Class<?> cls = Class.forName(className);
            if (Activity.class.isAssignableFrom(cls)) {
                Intent intent = new Intent(activity, cls);
                Bundle options = null;
                if (sharedElements.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The bar backgrounds may be missing; a null shared element would throw.
                    ArrayList<Pair> pairs = new ArrayList<>();
                    for (Pair pair : sharedElements) {
                        if (pair.first != null) {
                            pairs.add(pair);
                        }
                    }
                    options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                            pairs.toArray(new Pair[pairs.size()])).toBundle();
                }
                ContextCompat.startActivity(activity, intent, options);
            } else {
                Object item = cls.newInstance();
                cls.getMethod("runIntent", Context.class).invoke(item, activity);
            }
        } catch (Exception e) {
            Toast.makeText(activity, activity.getString(R.string.failed_to_open_url, title), Toast.LENGTH_SHORT).show();
        }
    }
}
