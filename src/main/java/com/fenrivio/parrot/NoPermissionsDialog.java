/*
 * Alert dialog saying that recording permission is missing, with buttons to open app settings or
 * to close. Both buttons call back into the hosting activity, which onAttach requires to implement
 * NoPermissionsListener.
 */
package com.fenrivio.parrot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

public class NoPermissionsDialog extends DialogFragment {

    public interface NoPermissionsListener {
        void openAppSettings();
        void onDeclined();
    }

    NoPermissionsListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host without the interface fails here at attach time with a clear message, not
            // later at the first button press.
            listener = (NoPermissionsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoPermissionsListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message string is parsed as HTML. The dialog is made non-cancelable, so back or an
        // outside tap cannot dismiss it without one of the two callbacks running.
        builder.setMessage(Html.fromHtml(getString(R.string.no_permissions)))
                .setPositiveButton(R.string.open_app_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.openAppSettings();
                    }
                })
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDeclined();
                    }
                }).setCancelable(false);

        return builder.create();
    }
}
