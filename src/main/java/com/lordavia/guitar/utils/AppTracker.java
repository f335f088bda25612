/*
 * Sends one page view per call, named by the activity's simple class name, so SettingActivity is
 * reported as "SettingActivity". The single instance holds no state.
 */
package com.lordavia.guitar.utils;

import android.app.Activity;

import com.lordavia.core.service.analytics.AnalyticsTracker;

/**
 * Reports the screens the user opens.
 */
public class AppTracker {
    private static final AppTracker instance = new AppTracker();

    public static AppTracker getInstance() {
        return instance;
    }

    public void attach(Activity activity) {
        AnalyticsTracker.getInstance().trackPage(activity.getClass().getSimpleName());
    }
}
