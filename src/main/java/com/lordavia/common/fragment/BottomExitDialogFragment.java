/*
 * Builds the exit prompt as a plain Dialog with no title, pinned to the bottom edge and stretched
 * to full width. Exit dismisses the prompt first and then has ActivityHelper finish every screen
 * it still holds.
 */
package com.lordavia.common.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lordavia.common.helper.ActivityHelper;
import com.lordavia.guitar.R;

/**
 * Asks at the bottom of the screen whether to exit: Exit closes every registered screen, Cancel
 * only this dialog.
 */
public class BottomExitDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // The title feature has to be dropped before setContentView, because a window's features
        // can't change once it has content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_bottom_exit);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                ActivityHelper.getInstance().finishAll();
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Returning the dialog lets DialogFragment show it, restore it and dismiss it along with
        // the fragment's lifecycle.
        return dialog;
    }
}
