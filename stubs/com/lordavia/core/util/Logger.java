/*
 * Stand-in for the logger of the maker's service kit, which can't be had: it writes to
 * android.util.Log.
 */
package com.lordavia.core.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "guitar";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
