/*
 * Shows a title and a message in an alert with one OK button. The text travels in the fragment's
 * arguments, so onCreateDialog can rebuild the dialog after recreation.
 */
package com.midavel.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.midavel.android.AppActivity;

public class MessageBoxFragment extends DialogFragment {

    public static void show(String title, String message) {
        MessageBoxFragment fragment = new MessageBoxFragment();
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("message", message);
        fragment.setArguments(arguments);
        // Added with no tag or container and committed allowing state loss, so a call after
        // onSaveInstanceState does not throw.
        AppActivity.instance.getSupportFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
