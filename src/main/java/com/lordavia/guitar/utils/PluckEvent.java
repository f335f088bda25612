/*
 * An immutable pair set in the constructor. RecordSerializer keeps only the index, so the view
 * never reaches a saved record.
 */
package com.lordavia.guitar.utils;

import android.view.View;

/**
 * One recorded pluck: the area's index and its view, which is null for a pluck read back from a
 * record.
 */
public class PluckEvent {
    private final int index;
    private final View view;

    public PluckEvent(int index, View view) {
        this.index = index;
        this.view = view;
    }

    public int getIndex() {
        return index;
    }

    public View getView() {
        return view;
    }
}
