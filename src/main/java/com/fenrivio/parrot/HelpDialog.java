/*
 * Builds the help dialog as a plain AlertDialog that shows the help text and has one close button.
 */
package com.fenrivio.parrot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Explains how the parrot listens and repeats, and which settings change that.
 */
public class HelpDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // getActivity() must be non-null here, so the dialog can only be built while the fragment
        // is attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A button without a listener just closes the dialog.
        builder.setMessage(R.string.help)
                .setPositiveButton(R.string.close, null);

        return builder.create();
    }
}
