/*
 * Holds a single process-wide list of weak references to screens. Because the references are weak,
 * a screen that was destroyed without finishAll can still be garbage collected. finishAll skips
 * references already cleared, finishes every screen still alive, then empties the list, so a later
 * call does nothing until screens register again.
 */
package com.lordavia.common.helper;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the registered screens, so that exiting the app can close all of them.
 */
public class ActivityHelper {
    private static final ActivityHelper instance = new ActivityHelper();
    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    public static ActivityHelper getInstance() {
        return instance;
    }

    public void register(Activity activity) {
        activities.add(new WeakReference<>(activity));
    }

    public void finishAll() {
        for (WeakReference<Activity> reference : activities) {
            Activity activity = reference.get();
            if (activity != null) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
