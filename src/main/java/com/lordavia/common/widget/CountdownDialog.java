/*
 * A dialog with no title and one text view, found once in the constructor. It keeps no timer, so
 * the number shown is whatever text the caller last passed to setCountText.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.lordavia.guitar.R;

/**
 * Shows the countdown before a recording starts, one large number.
 */
public class CountdownDialog extends Dialog {
    private final TextView countText;

    public CountdownDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_countdown);
        countText = (TextView) findViewById(R.id.count_text);
    }

    public void setCountText(String text) {
        countText.setText(text);
    }
}
