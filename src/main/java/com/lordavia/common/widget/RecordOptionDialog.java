/*
 * Shows the name of a saved recording under the app's title and maps each of three buttons to one
 * listener call. Every button dismisses the dialog before calling the listener. Closing the dialog
 * with the back key dismisses it without calling onCancel; only the Cancel button calls it.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lordavia.guitar.R;

import java.io.File;

/**
 * Offers to play or delete a recording that was just saved.
 */
public class RecordOptionDialog extends Dialog {

    public interface OnOptionListener {
        void onPlay();

        void onDelete(String filePath);

        void onCancel();
    }

    /**
     * @param type the kind of recording; the callers pass 1, a new take, the only kind there is
     */
    public RecordOptionDialog(Context context, int type, final String filePath, final OnOptionListener listener) {
        super(context);
        setTitle(R.string.app_name);
        // The name view gets only the last path segment, but onDelete still receives the full path
        // as it was passed in.
        setContentView(R.layout.dialog_record_option);
        ((TextView) findViewById(R.id.record_name)).setText(new File(filePath).getName());
        findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onPlay();
            }
        });
        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onDelete(filePath);
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onCancel();
            }
        });
    }
}
