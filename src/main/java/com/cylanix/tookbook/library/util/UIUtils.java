/*
 * Small UI helpers: an OS version check, OK-only alert dialogs, toasts and the device's account
 * names. Every dialog overload resolves its message to text and ends in the four-argument
 * createAlertDialog, so there is one place that builds the dialog.
 */
package com.cylanix.tookbook.library.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.Toast;

import java.util.ArrayList;

public class UIUtils {

    private static final String DEBUG_TAG = LogUtils.makeLogTag(UIUtils.class);

    /**
     * True on API level 11 and above.
     */
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * The message resource is resolved through the context, and no OK listener is set, so OK only
     * closes the dialog.
     */
    public static void createAlertDialog(Context context, int titleId, int messageId) {
        createAlertDialog(context, titleId, context.getString(messageId), null);
    }

    public static void createAlertDialog(Context context, int titleId, String message) {
        createAlertDialog(context, titleId, message, null);
    }

    /**
     * Used where closing the dialog must lead somewhere, as ReadingActivity finishing after a
     * failed unpack.
     */
    public static void createAlertDialog(Context context, int titleId, int messageId, DialogInterface.OnClickListener onPositiveClick) {
        createAlertDialog(context, titleId, context.getString(messageId), onPositiveClick);
    }

    /**
     * Shows a dialog with the title, the message and one OK button, which runs the listener (if
     * any) and closes the dialog.
     */
    public static void createAlertDialog(Context context, int titleId, String message, DialogInterface.OnClickListener onPositiveClick) {
        // The context must be able to show a window, because the dialog is shown at once from the
        // builder.
        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onPositiveClick)
                .show();
    }

    /**
     * Names of the accounts on the device, for the username suggestions. Empty when the
     * GET_ACCOUNTS permission is missing.
     */
    public static String[] getAccounts(Context context) {
        // Names keep the order in which the account manager lists them.
        ArrayList<String> names = new ArrayList<String>();
        try {
            for (Account account : AccountManager.get(context).getAccounts()) {
                // Two accounts with the same name, for example one address under two account
                // types, give one suggestion.
                if (!names.contains(account.name))
                    names.add(account.name);
            }
        } catch (SecurityException e) {
            // The exception comes from reading the list, so it is logged and the caller gets the
            // empty result.
            LogUtils.LOGE(DEBUG_TAG, "No permission to read the accounts " + e.getMessage());
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * Duration is passed straight to Toast, so it takes Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static void showToast(Context context, int stringId, int duration) {
        Toast.makeText(context, stringId, duration).show();
    }
}
