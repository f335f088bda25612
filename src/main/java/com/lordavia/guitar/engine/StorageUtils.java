/*
 * Returns folder paths as Strings; callers build File objects from them, such as take.wav inside
 * the record folder.
 */
package com.lordavia.guitar.engine;

import android.content.Context;

/**
 * The app's folders in its external files dir, made when missing.
 */
public class StorageUtils {

    public static String getRecordDir(Context context) {
        return context.getExternalFilesDir("record").getPath();
    }

    public static String chordsDir(Context context) {
        return context.getExternalFilesDir("chords").getPath();
    }
}
