package com.cylanix.tookbook.library.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * A dialog with a title, a message and an OK button.
 */
public class InfoDialogFragment extends DialogFragment {

    private static final String TAG = "InfoDialogFragment";
    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_MESSAGE = "arg_message";

    /**
     * Callers pass false for the flag; it changes nothing here. The dialog is often shown from a
     * network reply, which may come after the activity saved its state, so the commit allows
     * state loss.
     */
    public static void showDialog(String title, String message, FragmentManager fragmentManager, boolean flag) {
        InfoDialogFragment dialogFragment = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        dialogFragment.setArguments(args);
        fragmentManager.beginTransaction().add(dialogFragment, TAG).commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
