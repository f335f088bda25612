/*
 * Stores the application context in a static field during onCreate, which Android runs before any
 * activity of the process, so static helpers such as AppBroadcasts can reach a context without
 * being passed one. The four flags are constants: no pro version, ads on, help video shown.
 */
package com.lordavia.common;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps the app context, and this build's billing and channel flags.
 */
public class MyApp extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        // Null until onCreate has run.
        return appContext;
    }

    /**
     * Billing stand-in: this build has no billing service, so the pro version is never bought.
     */
    public static boolean isProVersion() {
        return false;
    }

    // Channel settings of this build: ads and the help video are shown.

    public static boolean isAdsDisabled() {
        return false;
    }

    public static boolean isHelpHiddenByChannel() {
        return false;
    }

    public static boolean isHelpHiddenByMarket() {
        return false;
    }
}
