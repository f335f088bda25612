/*
 * Registers receivers for the close-ad action on the application context kept by MyApp, so it
 * works only after MyApp.onCreate has run. The static set turns a repeated register into a no-op,
 * so each receiver is added to the context once and removed from it once.
 */
package com.lordavia.common;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's own broadcasts, sent and received on the app context.
 */
public class AppBroadcasts {
    public static final String ACTION_CLOSE_AD = "com.lordavia.common.action.CLOSE_AD";
    private static final Set<BroadcastReceiver> registered = new HashSet<>();

    public static void register(BroadcastReceiver receiver) {
        if (registered.add(receiver)) {
            MyApp.getAppContext().registerReceiver(receiver, new IntentFilter(ACTION_CLOSE_AD));
        }
    }

    /**
     * Does nothing for a receiver that is not registered.
     */
    public static void unregister(BroadcastReceiver receiver) {
        if (registered.remove(receiver)) {
            MyApp.getAppContext().unregisterReceiver(receiver);
        }
    }
}
