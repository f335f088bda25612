/*
 * Prefills the name with the common app name and the current time, and checks on Save that the
 * trimmed name is not empty. It then passes that name and the MP3 box's state to the listener.
 * setOnSaveListener must be called before either button is pressed, because both handlers call the
 * listener without a null check.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lordavia.guitar.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Asks for the name of a new recording, and whether to keep it as MP3 only.
 */
public class SaveRecordDialog extends Dialog {
    private OnSaveListener onSaveListener;

    public interface OnSaveListener {
        void onSave(String name, boolean onlyMp3);

        void onCancel();
    }

    public SaveRecordDialog(Context context, final Resources resources) {
        super(context);
        setTitle(R.string.save_title);
        setContentView(R.layout.dialog_save_record);
        final EditText nameText = (EditText) findViewById(R.id.file_name);
        final CheckBox onlyMp3Box = (CheckBox) findViewById(R.id.only_mp3);
        // The fixed pattern with Locale.US gives ASCII digits and a name with no colons or spaces;
        // a dialog opened at 14:05:09 gets a suffix ending in -14-05-09.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        nameText.setText(resources.getString(R.string.app_name_common) + "_" + sdf.format(new Date()));
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameText.getText().toString().trim();
                // A blank or whitespace-only name keeps the dialog open and puts the error on the
                // field instead.
                if (TextUtils.isEmpty(name)) {
                    nameText.setError(resources.getString(R.string.name_empty));
                    return;
                }
                dismiss();
                // The listener gets the trimmed name with no extension; the engine adds .wav or
                // .mp3 when it writes the file.
                onSaveListener.onSave(name, onlyMp3Box.isChecked());
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onSaveListener.onCancel();
            }
        });
    }

    public void setOnSaveListener(OnSaveListener listener) {
        onSaveListener = listener;
    }
}
