/*
 * A dialog with no title whose spinner and message views are looked up once in the constructor.
 * After that they change only through the two setters.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lordavia.guitar.R;

/**
 * A message, with a spinner that can be hidden.
 */
public class LoadingDialog extends Dialog {
    private final View progress;
    private final TextView message;

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        progress = findViewById(R.id.progress);
        message = (TextView) findViewById(R.id.message);
    }

    public void setProgressVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden spinner takes up no space in the layout.
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setMessage(String text) {
        message.setText(text);
    }
}
